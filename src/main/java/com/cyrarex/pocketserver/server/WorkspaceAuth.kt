/*
 * Decides whether a request may enter a workspace: null grants access, otherwise the result names
 * the login still missing. The personal workspace and unprotected ones need only global login.
 */
package com.cyrarex.pocketserver.server

fun workspaceAuthFailure(
    workspaceId: String,
    pinAuthEnabled: Boolean,
    isAdmin: Boolean,
    hasGlobalSession: Boolean,
    hasWorkspaceSession: Boolean,
    requiresIndependentPassword: Boolean = true,
): WorkspaceAuthFailure? {
    // With pinAuthEnabled false, even a request with no session passes this check.
    val globalSatisfied = isAdmin || !pinAuthEnabled || hasGlobalSession

    // The personal workspace and unprotected workspaces only need the global authentication.
    if (workspaceId == "personal" || !requiresIndependentPassword) {
        return when {
            globalSatisfied -> null
            else -> WorkspaceAuthFailure.NEED_PIN
        }
    }

    return when {
        isAdmin || hasWorkspaceSession -> null
        // Passing global login alone still leaves a protected workspace asking for its own
        // session.
        globalSatisfied -> WorkspaceAuthFailure.NEED_WORKSPACE
        else -> WorkspaceAuthFailure.NEED_PIN
    }
}
