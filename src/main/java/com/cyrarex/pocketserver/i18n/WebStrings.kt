/*
 * Looks up user-facing server messages by key for a locale and fills numbered placeholders with
 * arguments. A call to t picks the locale's table, falls back to the English table and then to the
 * raw key, and then passes the template to format for substitution. The three tables are fixed
 * maps held by the object; an English template uses the same placeholder numbers as its
 * counterparts, so callers pass arguments in the same order whatever the locale. Only the key
 * lookup depends on the locale.
 */
package com.cyrarex.pocketserver.i18n

object WebStrings {
    /**
     * A key missing from the locale's table still yields English text, and an unknown key is
     * returned unchanged, so this never throws on a bad key. For example, t(EN,
     * "error.attempts_left", "Incorrect PIN", 2, 5) gives "Incorrect PIN. 2 attempt(s) remaining;
     * the IP will be locked after 5 failures".
     */
    fun t(locale: AppLocale, key: String, vararg args: Any?): String {
        val template = table(locale)[key] ?: EN[key] ?: key
        return format(template, args)
    }

    /**
     * The when has no else branch, so adding a constant to AppLocale fails to compile until a
     * table is chosen for it here.
     */
    private fun table(locale: AppLocale): Map<String, String> = when (locale) {
        AppLocale.ZH -> ZH
        AppLocale.JA -> JA
        AppLocale.EN -> EN
    }

    /**
     * Each argument replaces every occurrence of "{index}" by its position in args. A null
     * argument becomes an empty string, extra arguments with no matching placeholder are ignored,
     * and placeholders with no argument stay in the text as written.
     */
    private fun format(template: String, args: Array<out Any?>): String {
        var result = template
        // Replacement runs in index order on the string built so far, so "{0}" is filled before
        // "{1}" is searched for.
        args.forEachIndexed { index, value ->
            result = result.replace("{$index}", value?.toString().orEmpty())
        }
        return result
    }

    /**
     * English is the fallback table for every locale, so each key used anywhere should appear
     * here; otherwise callers fall through to the bare key. In "error.locked_after" and
     * "error.attempts_left", {0} takes another, already translated message, such as the text for
     * "error.invalid_pin". In "error.attempts_left", {1} is the number of tries left and {2} is
     * the failure count that triggers the lock.
     */
    private val EN = mapOf(
        "error.ip_not_allowed" to "This IP is not on the allowlist",
        "error.internal" to "Internal server error",
        "error.ip_locked" to "This IP is locked until the server restarts",
        "error.invalid_request" to "Invalid request",
        "error.invalid_pin" to "Incorrect PIN",
        "error.invalid_password" to "Incorrect admin password",
        "error.workspace_password" to "Incorrect workspace password",
        "error.locked_after" to "{0}. This IP is locked until the server restarts",
        "error.attempts_left" to "{0}. {1} attempt(s) remaining; the IP will be locked after {2} failures",
        "error.admin_unconfigured" to "Set an admin password in the PocketServer app first",
        "error.workspace_not_found" to "Workspace not found",
        "error.workspace_locked" to "This workspace does not have a password yet",
        "error.invalid_workspace" to "Names can use letters, numbers, CJK characters, spaces, underscores, or hyphens, and cannot be a reserved name",
        "error.workspace_name_taken" to "That workspace name or folder already exists",
        "error.workspace_protected_disable" to "The personal workspace cannot be disabled",
        "error.workspace_protected_pin" to "The personal workspace uses the global PIN",
        "error.upload_failed" to "Upload failed",
        "error.invalid_progress" to "Invalid reading progress",
        "error.not_found" to "File or folder not found",
        "error.file_exists" to "File already exists",
        "error.invalid_path" to "Invalid file path",
        "error.not_directory" to "That path is not a folder",
        "error.not_file" to "That path is not a file",
        "error.storage_unavailable" to "Shared folder is unavailable. Choose it again",
        "error.read_only" to "Shared folder is read-only",
        "error.unsupported_text_file" to "Only common plain-text files can be edited",
        "error.invalid_text_encoding" to "File is not valid UTF-8 text",
        "error.text_file_too_large" to "Text files cannot exceed 4 MB",
        "error.file_too_large" to "The file is too large",
        "error.need_pin" to "Enter the PIN first",
        "error.need_workspace" to "Unlock the workspace first",
        "error.need_admin" to "Sign in to the admin page first",
        "error.already_started" to "PocketServer is already running",
        "html.back_to_files" to "Back to files",
        "html.access_expired" to "This access link has expired. Get a new one from the PocketServer app.",
        "nav.back_to_workspace" to "Back to workspace",
        "nav.home" to "Home"
    )

    /**
     * Simplified Chinese table, chosen for any zh-prefixed header. It keeps the same keys and
     * placeholder numbers as English, but its punctuation joins {0} with a Chinese comma.
     */
    private val ZH = mapOf(
        "error.ip_not_allowed" to "当前 IP 不在访问白名单中",
        "error.internal" to "服务器内部错误",
        "error.ip_locked" to "当前 IP 已被锁定，服务重启后解除",
        "error.invalid_request" to "请求格式无效",
        "error.invalid_pin" to "PIN 不正确",
        "error.invalid_password" to "管理员密码不正确",
        "error.workspace_password" to "Workspace 密码不正确",
        "error.locked_after" to "{0}，该 IP 已被锁定，服务重启后解除",
        "error.attempts_left" to "{0}，还可尝试 {1} 次；达到 {2} 次后该 IP 将被锁定",
        "error.admin_unconfigured" to "尚未在手机上设置管理员密码",
        "error.workspace_not_found" to "Workspace 不存在",
        "error.workspace_locked" to "该 Workspace 尚未设置密码",
        "error.invalid_workspace" to "名称只能包含中文、字母、数字、空格、下划线或短横线，且不能使用保留名称",
        "error.workspace_name_taken" to "Workspace 名称已存在或目录已存在",
        "error.workspace_protected_disable" to "个人资料 Workspace 不能停用",
        "error.workspace_protected_pin" to "个人资料 Workspace 使用全局 PIN",
        "error.upload_failed" to "上传失败",
        "error.invalid_progress" to "阅读进度无效",
        "error.not_found" to "文件或目录不存在",
        "error.file_exists" to "文件已存在",
        "error.invalid_path" to "无效的文件路径",
        "error.not_directory" to "目标不是目录",
        "error.not_file" to "目标不是文件",
        "error.storage_unavailable" to "共享目录不可用，请重新选择目录",
        "error.read_only" to "共享目录不可写入",
        "error.unsupported_text_file" to "仅支持编辑常见的纯文本文件",
        "error.invalid_text_encoding" to "文件不是有效的 UTF-8 文本",
        "error.text_file_too_large" to "文本文件不能超过 4 MB",
        "error.file_too_large" to "文件过大",
        "error.need_pin" to "请先输入 PIN",
        "error.need_workspace" to "请先解锁 Workspace",
        "error.need_admin" to "请先登录管理页",
        "error.already_started" to "PocketServer 已经启动",
        "html.back_to_files" to "返回文件空间",
        "html.access_expired" to "访问链接已失效，请从 PocketServer 重新获取新的访问链接。",
        "nav.back_to_workspace" to "返回工作区",
        "nav.home" to "主页"
    )

    /**
     * Japanese table, chosen for ja-prefixed headers. It uses the same keys and placeholder
     * numbering as the English table, so the same argument order works for every locale.
     */
    private val JA = mapOf(
        "error.ip_not_allowed" to "この IP は許可リストにありません",
        "error.internal" to "サーバー内部エラー",
        "error.ip_locked" to "この IP はロックされています。サーバー再起動後に解除されます",
        "error.invalid_request" to "リクエストが無効です",
        "error.invalid_pin" to "PIN が正しくありません",
        "error.invalid_password" to "管理者パスワードが正しくありません",
        "error.workspace_password" to "ワークスペースのパスワードが正しくありません",
        "error.locked_after" to "{0}。この IP はロックされ、サーバー再起動後に解除されます",
        "error.attempts_left" to "{0}。残り {1} 回です。{2} 回失敗するとこの IP はロックされます",
        "error.admin_unconfigured" to "先に PocketServer アプリで管理者パスワードを設定してください",
        "error.workspace_not_found" to "ワークスペースが見つかりません",
        "error.workspace_locked" to "このワークスペースにはまだパスワードがありません",
        "error.invalid_workspace" to "名前には文字、数字、CJK、スペース、アンダースコア、ハイフンが使えます。予約名は使用できません",
        "error.workspace_name_taken" to "そのワークスペース名またはフォルダは既に存在します",
        "error.workspace_protected_disable" to "個人ワークスペースは無効にできません",
        "error.workspace_protected_pin" to "個人ワークスペースはグローバル PIN を使用します",
        "error.upload_failed" to "アップロードに失敗しました",
        "error.invalid_progress" to "読書位置が無効です",
        "error.not_found" to "ファイルまたはフォルダが見つかりません",
        "error.file_exists" to "ファイルは既に存在します",
        "error.invalid_path" to "ファイルパスが無効です",
        "error.not_directory" to "フォルダではありません",
        "error.not_file" to "ファイルではありません",
        "error.storage_unavailable" to "共有フォルダを利用できません。もう一度選択してください",
        "error.read_only" to "共有フォルダは読み取り専用です",
        "error.unsupported_text_file" to "一般的なテキストファイルのみ編集できます",
        "error.invalid_text_encoding" to "UTF-8 テキストではありません",
        "error.text_file_too_large" to "テキストファイルは 4 MB 以下にしてください",
        "error.file_too_large" to "ファイルが大きすぎます",
        "error.need_pin" to "先に PIN を入力してください",
        "error.need_workspace" to "先にワークスペースのロックを解除してください",
        "error.need_admin" to "先に管理ページにサインインしてください",
        "error.already_started" to "PocketServer は既に起動しています",
        "html.back_to_files" to "ファイルに戻る",
        "html.access_expired" to "このアクセスリンクは無効です。PocketServer アプリで新しいリンクを取得してください。",
        "nav.back_to_workspace" to "ワークスペースに戻る",
        "nav.home" to "ホーム"
    )
}
