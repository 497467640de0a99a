package com.cyrarex.pocketserver.security

// 是否开启 PIN 验证。
const val PIN_AUTH_ENABLED: Boolean = true
