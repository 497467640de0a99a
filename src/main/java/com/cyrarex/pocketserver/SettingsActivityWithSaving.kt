package com.cyrarex.pocketserver

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import kotlinx.coroutines.flow.first

private suspend fun SettingsActivity.withSaving(
    block: suspend () -> Unit,
    spinner: ProgressBar?,
    button: Button,
    savingText: String,
    idleText: CharSequence
) {
    // 所有保存操作都放进同一套收尾流程：
    // 无论成功还是失败，按钮状态都要立即恢复，避免外显一直卡在“保存中”。
    var failure: Throwable? = null
    try {
        block()
    } catch (throwable: Throwable) {
        failure = throwable
    } finally {
        spinner?.visibility = View.GONE
        button.alpha = 1f
        savingButtons.remove(button)
        button.isEnabled = true
        // runCatching stops a failed config read from hiding the save's error; a null config falls
        // back to idleText.
        val currentConfig = runCatching { configStore.config.first() }.getOrNull()
        // PIN 与管理按钮按当前配置刷新，其余按钮恢复原文字
        val refreshed = currentConfig != null && when (button) {
            pinButton, adminButton -> {
                refreshActionButtons(currentConfig)
                true
            }

            else -> false
        }
        // Only restore idleText while the button still shows savingText, so text set during the
        // save survives.
        if (!refreshed && button.text == savingText) {
            button.text = idleText
        }
    }
    // Rethrown only after the button is reset.
    failure?.let { throw it }
}
