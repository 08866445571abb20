/*
 * Routes the WebView's page callbacks into app state. Load progress goes into a Compose float
 * state. Alert and confirm dialogs are handed to the wallet's pageDialog with the page's origin,
 * or "?" when none is found. Prompt and before-unload dialogs are settled at once without showing
 * anything.
 */
package org.ralteno.v2.ui.square

import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState

class SquareWebChromeClient(
    private val progress: MutableFloatState,
    private val wallet: DappWallet,
) : WebChromeClient() {
    override fun onProgressChanged(
        view: WebView,
        newProgress: Int,
    ) {
        // Maps WebView's 0–100 progress to 0f–1f, so 45 becomes 0.45f.
        progress.floatValue = newProgress / 100f
    }

    // Page JS dialogs go through the wallet's dialog; if it is not shown the
    // dialog is cancelled.
    private fun who(url: String?) = DappWallet.originOf(url) ?: "?"

    override fun onJsAlert(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult,
    ): Boolean {
        // The false flag marks this as an alert, and the callback always confirms once the wallet
        // reports back.
        val shown = wallet.pageDialog(who(url), message.orEmpty(), false) { result.confirm() }
        if (!shown) result.cancel()
        return true // always handled here — never a host dialog
    }

    override fun onJsConfirm(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult,
    ): Boolean {
        val shown = wallet.pageDialog(who(url), message.orEmpty(), true) { ok ->
            if (ok) result.confirm() else result.cancel()
        }
        // Cancelling makes the page's confirm() return false when the wallet could not show the
        // dialog.
        if (!shown) result.cancel()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult,
    ): Boolean {
        // Text prompts are not supported: always cancelled
        result.cancel()
        return true
    }

    override fun onJsBeforeUnload(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult,
    ): Boolean {
        // Navigation always proceeds
        result.confirm()
        return true
    }
}
