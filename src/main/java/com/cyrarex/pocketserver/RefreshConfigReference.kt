package com.cyrarex.pocketserver

import com.cyrarex.pocketserver.data.ServerConfig

// 把 SettingsActivity.refreshConfig 适配为挂起函数引用
private class RefreshConfigReference(private val host: SettingsActivity) : suspend (ServerConfig) -> Unit {
    /**
     * Forwards every config to the host activity, which stays referenced here.
     */
    override suspend fun invoke(config: ServerConfig) {
        host.refreshConfig(config)
    }
}
