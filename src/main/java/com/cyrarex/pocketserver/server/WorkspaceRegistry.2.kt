package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.WorkspaceConfig

fun WorkspaceInfo.toResponse() = WorkspaceResponse(
    id = id,
    name = name,
    description = description,
    requiresPassword = requiresPassword,
    enabled = enabled,
    builtIn = builtIn,
    passwordConfigured = passwordConfigured,
)

/**
 * The "personal" workspace always reports a configured password, even when hasPassword is false;
 * requiresPassword comes from requiresIndependentPassword.
 */
fun WorkspaceConfig.toResponse() = WorkspaceResponse(
    id = id,
    name = name,
    description = description,
    requiresPassword = requiresIndependentPassword,
    enabled = enabled,
    builtIn = builtIn,
    passwordConfigured = id == "personal" || hasPassword,
)
