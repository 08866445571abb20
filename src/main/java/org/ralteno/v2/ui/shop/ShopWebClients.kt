package org.ralteno.v2.ui.shop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx

/**
 * Web view client of the shop webapp: keeps navigation on the shop [hosts] (other links open
 * outside the app), tracks [loading], and reloads the RPC fail page up to [RPC_RETRIES] times.
 */
class ShopWebViewClient(
    private val hosts: Set<String>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val rpcRetries: MutableIntState,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme == "https" && url.host in hosts) return false
        // Only a main-frame navigation leaves the app; anything else is just cancelled.
        if (request.isForMainFrame) {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { Logx.w("shop link not opened", it) }
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loading.value = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loading.value = false
        if (!isRpcFailPage(view.title)) {
            rpcRetries.intValue = 0
            view.title?.takeIf { it.isNotBlank() }?.let { title.value = it }
        } else if (rpcRetries.intValue < RPC_RETRIES) {
            rpcRetries.intValue += 1
            Logx.w("shop rpc fail page, retry ${rpcRetries.intValue}")
            view.reload()
        }
    }
}

/** Chrome client of the shop webapp: the page title, and file picks through [chooser]. */
class ShopWebChromeClient(
    private val title: MutableState<String>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>?>?>,
    private val chooser: ActivityResultLauncher<Intent>,
) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, t: String?) {
        if (!t.isNullOrBlank() && !isRpcFailPage(t)) title.value = t
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>?>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // A pick still pending is cancelled: the WebView waits for an answer to every request.
        fileCallback.value?.onReceiveValue(null)
        fileCallback.value = filePathCallback
        val intent = fileChooserParams.createIntent()
        if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        return runCatching { chooser.launch(intent) }
            .onFailure { Logx.w("shop file chooser failed", it); fileCallback.value = null }
            .isSuccess
    }
}
