// The pages' own labels, one table per language; English backs the others. Server messages come
// already worded from the server (Accept-Language), so only labels live here.
window.I18N = {
  en: {
    files: 'Files', admin: 'Admin', signIn: 'Sign in', signOut: 'Sign out', pin: 'PIN', password: 'Password',
    pickWorkspace: 'Pick a workspace', protected: 'protected', unlock: 'Unlock', unlockTitle: 'Workspace password for {0}',
    up: 'Up', name: 'Name', size: 'Size', modified: 'Modified', actions: 'Actions', empty: 'This folder is empty',
    open: 'Open', download: 'Download', close: 'Close', openSite: 'Open as site', noSummary: 'No summary',
    prev: 'Previous', next: 'Next', by: 'by {0}', loading: 'Loading…',
    adminTitle: 'Workspace admin', adminPassword: 'Admin password', workspaces: 'Workspaces', description: 'Description',
    enabled: 'Enabled', yes: 'yes', no: 'no', newPassword: 'New password', save: 'Save', disable: 'Disable',
    enable: 'Enable', create: 'Create', createWorkspace: 'New workspace', upload: 'Upload', uploadTitle: 'Upload files', uploadFolder: 'or a folder',
    workspace: 'Workspace', folder: 'Folder', uploadResult: '{0} uploaded, {1} skipped, {2} failed',
    textFile: 'Text file', path: 'Path', openFile: 'Open', createFile: 'Create file', saved: 'Saved',
    security: 'Security', allowlist: 'IP allowlist', allowlistOff: 'off', lockedIps: 'Locked IPs', none: 'none',
    maxAttempts: 'Attempts before lock', refresh: 'Refresh'
  },
  zh: {
    files: '文件', admin: '管理', signIn: '登录', signOut: '退出', pin: 'PIN', password: '密码',
    pickWorkspace: '请选择 Workspace', protected: '受保护', unlock: '解锁', unlockTitle: '{0} 的 Workspace 密码',
    up: '上一级', name: '名称', size: '大小', modified: '修改时间', actions: '操作', empty: '此目录为空',
    open: '打开', download: '下载', close: '关闭', openSite: '作为网站打开', noSummary: '没有摘要',
    prev: '上一章', next: '下一章', by: '作者：{0}', loading: '加载中…',
    adminTitle: 'Workspace 管理', adminPassword: '管理员密码', workspaces: 'Workspace 列表', description: '描述',
    enabled: '启用', yes: '是', no: '否', newPassword: '新密码', save: '保存', disable: '停用',
    enable: '启用', create: '创建', createWorkspace: '新建 Workspace', upload: '上传', uploadTitle: '上传文件', uploadFolder: '或文件夹',
    workspace: 'Workspace', folder: '目录', uploadResult: '已上传 {0}，跳过 {1}，失败 {2}',
    textFile: '文本文件', path: '路径', openFile: '打开', createFile: '新建文件', saved: '已保存',
    security: '安全', allowlist: 'IP 白名单', allowlistOff: '未开启', lockedIps: '已锁定 IP', none: '无',
    maxAttempts: '锁定前可尝试次数', refresh: '刷新'
  },
  ja: {
    files: 'ファイル', admin: '管理', signIn: 'サインイン', signOut: 'サインアウト', pin: 'PIN', password: 'パスワード',
    pickWorkspace: 'ワークスペースを選択してください', protected: '保護', unlock: 'ロック解除', unlockTitle: '{0} のパスワード',
    up: '上へ', name: '名前', size: 'サイズ', modified: '更新日時', actions: '操作', empty: 'このフォルダは空です',
    open: '開く', download: 'ダウンロード', close: '閉じる', openSite: 'サイトとして開く', noSummary: '概要なし',
    prev: '前へ', next: '次へ', by: '著者：{0}', loading: '読み込み中…',
    adminTitle: 'ワークスペース管理', adminPassword: '管理者パスワード', workspaces: 'ワークスペース', description: '説明',
    enabled: '有効', yes: 'はい', no: 'いいえ', newPassword: '新しいパスワード', save: '保存', disable: '無効にする',
    enable: '有効にする', create: '作成', createWorkspace: '新しいワークスペース', upload: 'アップロード', uploadTitle: 'ファイルをアップロード', uploadFolder: 'またはフォルダー',
    workspace: 'ワークスペース', folder: 'フォルダ', uploadResult: '{0} 件アップロード、{1} 件スキップ、{2} 件失敗',
    textFile: 'テキストファイル', path: 'パス', openFile: '開く', createFile: 'ファイルを作成', saved: '保存しました',
    security: 'セキュリティ', allowlist: 'IP 許可リスト', allowlistOff: 'オフ', lockedIps: 'ロック中の IP', none: 'なし',
    maxAttempts: 'ロックまでの試行回数', refresh: '更新'
  }
};
