package org.ralteno.v2.ui.square

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import java.io.ByteArrayInputStream

/**
 * Web view client for the browser WebView: navigation, custom schemes, history flags.
 */
class SquareWebViewClient(
    private val verifiedUrls: SnapshotStateMap<String, Boolean>,
    private val focus: FocusManager,
    private val showHome: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val webView: MutableState<WebView?>,
    private val wallet: DappWallet,
    private val currentUrl: MutableState<String?>,
    private val canGoBack: MutableState<Boolean>,
    private val committedVerified: MutableState<Boolean?>,
    private val editing: MutableState<Boolean>,
) : WebViewClient() {
    /**
     * Called on a WebView worker thread, not the UI thread, so state writes below are posted to
     * the view.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url.toString()
        // Plain http to a .tape host is answered 403 without serving anything
        if (request.url.scheme == "http") {
            val host = request.url.host?.lowercase()
            if (host != null && host.endsWith(".tape")) {
                return WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    403,
                    "Forbidden",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }
        }
        if (!isTape(url)) return null // not a tape URL → passthrough
        // Blocks this worker thread until the tape content is resolved. A null result returns the
        // failure response, not passthrough.
        val reply = TapekitHost.serveBlocking(url, Language)
        // Record whether each main-frame tape URL was served verified
        if (request.isForMainFrame) {
            // A missing result counts as unverified.
            val ok = reply?.verified ?: false
            // Posted because the snapshot map must not be written from this worker thread.
            view.post { verifiedUrls[url] = ok }
        }
        return reply?.toResponse() ?: failed()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url.toString()
        val scheme = request.url.scheme?.lowercase()
        // Main-frame data:/blob: navigation is cancelled
        if (request.isForMainFrame && (scheme == "data" || scheme == "blob")) return true
        // http to a .tape host is reopened as https
        if (scheme == "http") {
            val host = request.url.host?.lowercase()
            if (host != null && host.endsWith(".tape")) {
                if (request.isForMainFrame) {
                    view.post {
                        open(
                            focus,
                            showHome,
                            address,
                            webView,
                            "^http:".toRegex(RegexOption.IGNORE_CASE).replaceFirst(url, "https:"),
                        )
                    }
                }
                return true // cancel the http navigation
            }
        }
        if (isTapeScheme(url)) {
            // Cancel every tape:// navigation; main-frame ones are reopened in
            // their converted form.
            if (request.isForMainFrame) {
                // If conversion yields null, the navigation is still cancelled and nothing opens.
                fromTapeScheme(url)?.let { target ->
                    view.post { open(focus, showHome, address, webView, target) }
                }
            }
            return true
        }
        // Any scheme other than https, http, about, blob and data is blocked
        return request.url.scheme !in setOf("https", "http", "about", "blob", "data")
    }

    override fun onPageStarted(
        view: WebView,
        url: String?,
        favicon: Bitmap?,
    ) {
        // A new page cancels every pending wallet prompt of the old one
        wallet.cancelAll()
    }

    override fun onPageCommitVisible(
        view: WebView,
        url: String?,
    ) {
        // May run again from onPageFinished for the same page, so pageReady must tolerate repeats.
        wallet.pageReady(url)
    }

    override fun onPageFinished(
        view: WebView,
        url: String?,
    ) {
        // Also marks the page ready in case onPageCommitVisible did not
        wallet.pageReady(url)
    }

    override fun doUpdateVisitedHistory(
        view: WebView,
        url: String?,
        isReload: Boolean,
    ) {
        // Cancel pending wallet prompts when the origin changes
        val newOrigin = DappWallet.originOf(url)
        // Must compare before currentUrl is overwritten below. Two null origins count as equal, so
        // they cancel nothing.
        if (newOrigin != DappWallet.originOf(currentUrl.value)) wallet.cancelAll()
        canGoBack.value = view.canGoBack()
        currentUrl.value = url
        // Null for URLs never recorded by interception, such as non-tape pages, as well as for a
        // null url.
        committedVerified.value = url?.let { verifiedUrls[it] }
        // Leaves the address bar alone while the user is typing or home is shown.
        if (!editing.value && !showHome.value) address.value = display(url)
    }
}
