/*
 * Names the login step a denied workspace request still needs.
 */
package com.cyrarex.pocketserver.server

enum class WorkspaceAuthFailure { NEED_PIN, NEED_WORKSPACE }
