// PocketServer web pages: the file browser (index.html, #app) and the workspace admin
// (admin.html, #admin), both Vue 3 apps on the server's JSON routes.
(function () {
  const LANG = (navigator.languages || [navigator.language]).map(l => (l || '').toLowerCase())
    .map(l => l.startsWith('zh') ? 'zh' : l.startsWith('ja') ? 'ja' : l.startsWith('en') ? 'en' : '')
    .find(Boolean) || 'en';

  function t(key, ...args) {
    let text = (I18N[LANG] || {})[key] || I18N.en[key] || key;
    args.forEach((value, i) => { text = text.replace('{' + i + '}', value); });
    return text;
  }

  const q = params => new URLSearchParams(params).toString();
  const encPath = path => path.split('/').map(encodeURIComponent).join('/');
  const join = (dir, name) => (dir.endsWith('/') ? dir : dir + '/') + name;
  const parent = path => path.replace(/\/+$/, '').replace(/\/[^/]*$/, '') || '/';

  // Tokens are kept in sessionStorage as well as in the server's cookies; the server's recovery
  // page for /site and /browse reads them from there.
  const HEADERS = { pocket_session: 'X-Pocket-Session', pocket_admin: 'X-Pocket-Admin', pocket_workspace: 'X-Pocket-Workspace' };

  function authHeaders() {
    const headers = {};
    for (const key in HEADERS) {
      const value = sessionStorage.getItem(key);
      if (value) headers[HEADERS[key]] = value;
    }
    return headers;
  }

  async function api(method, url, body, asText) {
    const headers = authHeaders();
    if (body !== undefined && !(body instanceof FormData)) {
      headers['Content-Type'] = 'application/json';
      body = JSON.stringify(body);
    }
    const response = await fetch(url, { method, headers, body, credentials: 'same-origin' });
    if (response.ok && asText) return response.text();
    let data = null;
    try { data = await response.json(); } catch (e) { /* not JSON */ }
    if (!response.ok) {
      const error = new Error((data && data.message) || response.status + ' ' + response.statusText);
      error.status = response.status;
      error.code = data && data.code;
      throw error;
    }
    return data;
  }

  function kindOf(entry) {
    if (entry.type === 'directory') return 'dir';
    const ext = entry.name.includes('.') ? entry.name.split('.').pop().toLowerCase() : '';
    const mime = entry.mime || '';
    if (ext === 'epub') return 'epub';
    if (ext === 'html' || ext === 'htm') return 'html';
    if (mime.startsWith('image/') || /^(jpe?g|png|gif|webp|bmp|svg)$/.test(ext)) return 'image';
    if (mime.startsWith('video/') || /^(mp4|m4v|webm|mkv|mov)$/.test(ext)) return 'video';
    return 'file';
  }

  function formatSize(size) {
    if (size == null) return '';
    const units = ['B', 'KB', 'MB', 'GB'];
    let i = 0;
    while (size >= 1024 && i < units.length - 1) { size /= 1024; i++; }
    return (i ? size.toFixed(1) : size) + ' ' + units[i];
  }

  const formatTime = ms => ms ? new Date(ms).toLocaleString() : '';

  // Resolves an href inside the book against the chapter it appears in (both manifest-relative).
  function bookHref(base, href) {
    const url = new URL(href, 'http://book/' + base);
    return decodeURIComponent(url.pathname.slice(1));
  }

  const filesApp = {
    data() {
      return {
        health: null, ready: false, needPin: false, pin: '', error: '',
        workspaces: [], ws: null, unlockFor: null, wsPassword: '', path: '/', files: [],
        open: null, summary: null, book: null, chapter: 0, chapterHtml: '', lastSave: 0
      };
    },
    computed: {
      wsName() {
        const w = this.workspaces.find(w => w.id === this.unlockFor);
        return w ? w.name : this.unlockFor;
      }
    },
    methods: {
      t, formatSize, formatTime, kindOf,
      full(entry) { return join(this.path, entry.name); },
      fileUrl(kind, path, extra) { return '/api/files/' + kind + '?' + q(Object.assign({ workspace: this.ws, path }, extra)); },
      browseUrl(path) { return '/browse' + encPath(path) + '?' + q({ workspace: this.ws }); },
      siteUrl(path) { return '/site/' + encodeURIComponent(this.ws) + encPath(path); },
      async init() {
        api('GET', '/api/health').then(h => { this.health = h; }, () => {});
        window.addEventListener('popstate', () => this.fromLocation(false));
        await this.checkSession();
      },
      async checkSession() {
        this.error = '';
        try {
          const session = await api('GET', '/api/auth/session');
          this.needPin = !session.authenticated;
          this.ready = true;
          if (!this.needPin) await this.loadWorkspaces();
        } catch (e) { this.error = e.message; }
      },
      async login() {
        this.error = '';
        try {
          const session = await api('POST', '/api/auth/login', { pin: this.pin });
          if (session.token) sessionStorage.setItem('pocket_session', session.token);
          this.pin = '';
          this.needPin = false;
          await this.loadWorkspaces();
        } catch (e) { this.error = e.message; }
      },
      async logout() {
        try { await api('POST', '/api/auth/logout'); } catch (e) { /* signed out anyway */ }
        sessionStorage.removeItem('pocket_session');
        sessionStorage.removeItem('pocket_workspace');
        Object.assign(this, { workspaces: [], ws: null, files: [], open: null, unlockFor: null });
        history.replaceState(null, '', '/');
        await this.checkSession();
      },
      async loadWorkspaces() {
        try {
          this.workspaces = (await api('GET', '/api/workspaces')).workspaces;
          await this.fromLocation(false);
        } catch (e) { this.fail(e); }
      },
      // Opens the workspace and folder named by ?workspace=..&path=.. (the server's back links).
      async fromLocation(push) {
        const params = new URLSearchParams(location.search);
        this.ws = params.get('workspace');
        this.path = params.get('path') || '/';
        this.open = null;
        this.unlockFor = null;
        if (this.ws) await this.list(push);
      },
      fail(e) {
        if (e.code === 'workspace_unauthorized') { this.unlockFor = this.ws; return; }
        if (e.code === 'unauthorized') { this.needPin = true; }
        this.error = e.message;
      },
      async openWorkspace(id) {
        this.ws = id;
        this.path = '/';
        this.open = null;
        this.unlockFor = null;
        await this.list(true);
      },
      async list(push) {
        this.error = '';
        // The rows of the folder being left go at once: their thumbnails would be asked for under the new path.
        this.files = [];
        try {
          const data = await api('GET', '/api/files?' + q({ workspace: this.ws, path: this.path }));
          this.files = data.entries;
          this.path = data.path;
          this.unlockFor = null;
          const url = '/?' + q({ workspace: this.ws, path: this.path });
          if (push) history.pushState(null, '', url); else history.replaceState(null, '', url);
        } catch (e) { this.files = []; this.fail(e); }
      },
      async unlock() {
        this.error = '';
        try {
          const session = await api('POST', '/api/workspaces/' + encodeURIComponent(this.unlockFor) + '/login', { password: this.wsPassword });
          if (session.token) sessionStorage.setItem('pocket_workspace', session.token);
          this.wsPassword = '';
          this.unlockFor = null;
          await this.list(true);
        } catch (e) { this.error = e.message; }
      },
      async enter(entry) {
        const path = this.full(entry);
        const kind = kindOf(entry);
        this.error = '';
        if (kind === 'dir') {
          this.path = path;
          this.open = null;
          return this.list(true);
        }
        if (kind === 'file') return window.open(this.browseUrl(path), '_blank');
        this.open = { kind, path, name: entry.name };
        this.book = null;
        this.summary = null;
        try {
          if (kind === 'html') this.summary = await api('GET', this.fileUrl('summary', path));
          if (kind === 'epub') await this.openBook(path);
        } catch (e) { this.fail(e); }
      },
      up() {
        this.path = parent(this.path);
        this.open = null;
        return this.list(true);
      },
      saveProgress(body) {
        return api('PUT', '/api/reading-progress', Object.assign({ workspace: this.ws, path: this.open.path }, body))
          .catch(e => { this.error = e.message; });
      },
      async progress() {
        const data = await api('GET', '/api/reading-progress?' + q({ workspace: this.ws, path: this.open.path }));
        return data && data.progress;
      },
      async resumeVideo(event) {
        const video = event.target;
        try {
          const saved = await this.progress();
          if (saved && saved.type === 'video' && saved.positionSeconds > 0) video.currentTime = saved.positionSeconds;
        } catch (e) { this.error = e.message; }
      },
      saveVideo(event, force) {
        const video = event.target;
        if (!force && Date.now() - this.lastSave < 5000) return;
        this.lastSave = Date.now();
        this.saveProgress({
          type: 'video', positionSeconds: video.currentTime,
          percent: video.duration ? video.currentTime / video.duration * 100 : 0
        });
      },
      async openBook(path) {
        const book = await api('GET', '/api/ebooks?' + q({ workspace: this.ws, path }));
        const saved = await this.progress();
        this.book = book;
        const resume = saved && saved.type === 'ebook';
        await this.showChapter(resume ? Math.min(saved.chapterIndex, book.chapters.length - 1) : 0, resume ? saved.scrollRatio : 0);
      },
      async showChapter(index, ratio) {
        const chapter = this.book.chapters[index];
        this.error = '';
        try {
          const text = await api('GET', '/api/ebooks/chapter?' + q({ workspace: this.ws, book: this.book.path, href: chapter.href }), undefined, true);
          const doc = new DOMParser().parseFromString(text, 'text/html');
          doc.querySelectorAll('script, link, style, meta, title').forEach(node => node.remove());
          doc.querySelectorAll('img, image').forEach(node => {
            for (const attr of ['src', 'href', 'xlink:href']) {
              const value = node.getAttribute(attr);
              if (value && !/^[a-z]+:/i.test(value)) {
                node.setAttribute(attr, '/api/ebooks/resource?' + q({ workspace: this.ws, book: this.book.path, href: bookHref(chapter.href, value) }));
              }
            }
          });
          this.chapter = index;
          this.chapterHtml = doc.body.innerHTML;
          await this.$nextTick();
          const reader = this.$refs.reader;
          reader.scrollTop = (ratio || 0) * (reader.scrollHeight - reader.clientHeight);
          if (!ratio) this.saveBook();
        } catch (e) { this.fail(e); }
      },
      // Scrolling saves once it has stopped for a moment.
      scrolled() {
        clearTimeout(this.scrollTimer);
        this.scrollTimer = setTimeout(() => this.saveBook(), 700);
      },
      saveBook() {
        const reader = this.$refs.reader;
        if (!reader) return;
        const room = reader.scrollHeight - reader.clientHeight;
        const ratio = room > 0 ? reader.scrollTop / room : 0;
        this.saveProgress({
          type: 'ebook', chapterIndex: this.chapter, scrollRatio: ratio,
          percent: (this.chapter + ratio) / this.book.chapters.length * 100,
          location: this.book.chapters[this.chapter].href
        });
      },
      // Links between chapters stay inside the reader.
      readerClick(event) {
        const link = event.target.closest('a');
        const href = link && link.getAttribute('href');
        if (!href || /^[a-z]+:/i.test(href)) return;
        event.preventDefault();
        const target = bookHref(this.book.chapters[this.chapter].href, href.split('#')[0] || this.book.chapters[this.chapter].href);
        const index = this.book.chapters.findIndex(c => c.href === target);
        if (index >= 0) this.showChapter(index, 0);
      }
    },
    mounted() { this.init(); }
  };

  const adminApp = {
    data() {
      return {
        ready: false, authed: false, password: '', error: '', notice: '',
        workspaces: [], edits: {}, create: { name: '', description: '', password: '' },
        upload: { workspace: 'personal', path: '/', result: null },
        text: { workspace: 'personal', path: '', content: '', loaded: false },
        security: null
      };
    },
    methods: {
      t,
      async run(action) {
        this.error = '';
        this.notice = '';
        try { await action(); } catch (e) {
          if (e.code === 'unauthorized') this.authed = false;
          this.error = e.message;
        }
      },
      async init() {
        await this.run(async () => {
          const session = await api('GET', '/api/admin/session');
          this.authed = session.authenticated;
          this.ready = true;
          // Without an admin password the server's own answer says to set one in the app.
          if (this.authed || !session.configured) await this.load();
        });
      },
      login() {
        return this.run(async () => {
          const session = await api('POST', '/api/admin/login', { password: this.password });
          if (session.token) sessionStorage.setItem('pocket_admin', session.token);
          this.password = '';
          this.authed = true;
          await this.load();
        });
      },
      logout() {
        return this.run(async () => {
          await api('POST', '/api/admin/logout');
          sessionStorage.removeItem('pocket_admin');
          this.authed = false;
        });
      },
      async load() {
        this.workspaces = (await api('GET', '/api/admin/workspaces')).workspaces;
        this.edits = {};
        for (const w of this.workspaces) this.edits[w.id] = { name: w.name, description: w.description, password: '' };
        this.security = await api('GET', '/api/admin/security');
      },
      createWorkspace() {
        return this.run(async () => {
          await api('POST', '/api/admin/workspaces', this.create);
          this.create = { name: '', description: '', password: '' };
          await this.load();
          this.notice = this.t('saved');
        });
      },
      patch(w, body) {
        return this.run(async () => {
          await api('PATCH', '/api/admin/workspaces/' + encodeURIComponent(w.id), body);
          await this.load();
          this.notice = this.t('saved');
        });
      },
      saveWorkspace(w) {
        const edit = this.edits[w.id];
        const body = {};
        if (edit.name !== w.name) body.name = edit.name;
        if (edit.description !== w.description) body.description = edit.description;
        if (edit.password) body.password = edit.password;
        return this.patch(w, body);
      },
      disable(w) {
        return this.run(async () => {
          await api('DELETE', '/api/admin/workspaces/' + encodeURIComponent(w.id));
          await this.load();
          this.notice = this.t('saved');
        });
      },
      sendFiles() {
        return this.run(async () => {
          // The workspace and folder fields go before the files they apply to.
          const form = new FormData();
          form.append('workspace', this.upload.workspace);
          form.append('path', this.upload.path);
          form.append('dir', this.upload.path);
          // Each file's relative path (a picked folder keeps its own) goes just before the file.
          for (const file of [...this.$refs.files.files, ...this.$refs.folder.files]) {
            form.append('rel', file.webkitRelativePath || file.name);
            form.append('file', file, file.name);
          }
          this.upload.result = await api('POST', '/api/admin/upload', form);
          this.$refs.files.value = '';
          this.$refs.folder.value = '';
        });
      },
      openText() {
        return this.run(async () => {
          const file = await api('GET', '/api/admin/files/text?' + q({ workspace: this.text.workspace, path: this.text.path }));
          this.text.content = file.content;
          this.text.loaded = true;
        });
      },
      saveText(create) {
        return this.run(async () => {
          const file = await api('PUT', '/api/admin/files/text', {
            workspace: this.text.workspace, path: this.text.path, content: this.text.content, create
          });
          this.text.content = file.content;
          this.text.loaded = true;
          this.notice = this.t('saved');
        });
      },
      refreshSecurity() {
        return this.run(async () => { this.security = await api('GET', '/api/admin/security'); });
      }
    },
    mounted() { this.init(); }
  };

  if (document.getElementById('app')) Vue.createApp(filesApp).mount('#app');
  if (document.getElementById('admin')) Vue.createApp(adminApp).mount('#admin');
})();
