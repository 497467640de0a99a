package com.cyrarex.pocketserver

private suspend fun SettingsActivity.savePortSettings(
    port: Int?,
    https: Boolean,
    http: Boolean,
    httpPort: Int?
) {
    // Null or out-of-range ports (below 1024, above 65535) are skipped, keeping the stored port.
    if (port != null && port in 1024..65535) configStore.setPort(port)
    configStore.setHttpsEnabled(https)
    configStore.setHttpEnabled(http)
    // The HTTP port is stored only while HTTP is enabled.
    if (http && httpPort != null) {
        configStore.setHttpPort(httpPort)
    }
    configStore.setDiscoveryEnabled(discoveryEnabledBox.isChecked)
    toast(getString(R.string.toast_server_settings_saved))
    reloadRunningServer()
}
