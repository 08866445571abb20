/*
 * Runs a kernel as JavaScript in one hidden WebView and lets native code call it: each request
 * becomes a script string posted to the main thread, and the page answers by calling back into
 * Bridge with the request's id. start must run first, since it loads the page and registers the
 * bridge. The page's ready call then releases the latch that every request waits on. Pending
 * callbacks live in a shared map keyed by random ids; call adds them, and Bridge.done or a
 * timing-out caller removes them.
 */
package org.ralteno.v2.ui.square

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject
import org.ralteno.v2.Logx

/**
 * tapekit's kernel, alive inside the app. One hidden WebView; the only
 * document it loads is the bundled host page, based at [ORIGIN].
 *
 * Requests are sent to the page through [call] and answered by the page
 * through the "TapekitBridge" interface.
 *
 * The blocklist is fetched from [BLOCKLIST_URL] on [refreshBlocklist] and is
 * pushed into the kernel.
 */
object TapekitHost {
    private const val ORIGIN = "https://kernel.example/"
    private const val BLOCKLIST_URL =
        "https://blocklist.example/blocklist.txt"
    /**
     * Time of the last fetch attempt in epoch milliseconds; zero lets the first call fetch at
     * once.
     */
    @Volatile
    private var blocklistAt = 0L

    /**
     * Every evaluateJavascript goes through this handler, since WebView methods must be called on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Released once, when the page calls Bridge.ready; later awaits return at once.
     */
    private val ready = CountDownLatch(1)
    /**
     * Filled from callers' threads and drained from the JavaScript bridge thread, hence a
     * concurrent map.
     */
    private val pending = ConcurrentHashMap<String, (String) -> Unit>()
    private var webView: WebView? = null

    class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
        /**
         * True only when the status is 200 and both tape headers carry the expected values; any
         * other status or a missing header gives false.
         */
        val verified: Boolean
            get() = status == 200 &&
                headers["x-tape-verified"] == "1" &&
                headers["x-tape-status"] == "ok"
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun start(context: Context) {
        // A second call is ignored, so the page, bridge and service-worker client are set up once.
        if (webView != null) return
        val html = context.assets.open("tapekit/host.html")
            .bufferedReader().use { it.readText() }
        // Built on the application context so the long-lived singleton does not keep an activity
        // alive.
        val wv = WebView(context.applicationContext)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.allowFileAccess = false
        wv.settings.allowContentAccess = false
        wv.settings.databaseEnabled = true
        wv.addJavascriptInterface(Bridge(), "TapekitBridge")
        // The base URL gives the inline page the ORIGIN origin instead of an opaque one.
        wv.loadDataWithBaseURL(ORIGIN, html, "text/html", "utf-8", null)
        webView = wv
        // Service-worker requests never reach the WebView client; the
        // controller's own client refuses tape URLs
        ServiceWorkerController.getInstance().setServiceWorkerClient(
            object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(
                    request: WebResourceRequest,
                ): WebResourceResponse? =
                    if (isTape(request.url.toString())) forbidden() else null
            },
        )
        refreshBlocklist()
        Logx.d("tapekit host loading")
    }

    /** Fetches the blocklist at most every ten minutes and hands it to the
     * kernel. Best effort: failures are only logged. */
    private fun refreshBlocklist() {
        val now = System.currentTimeMillis()
        if (now - blocklistAt < 600_000) return
        // Stamped before the fetch starts, so a failed attempt also waits ten minutes before the
        // next.
        blocklistAt = now
        Thread {
            runCatching {
                val connection = URL(BLOCKLIST_URL).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.useCaches = false
                try {
                    if (connection.responseCode != 200) return@runCatching
                    val bytes = ByteArrayOutputStream()
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(16_384)
                        // Reads 16 KB chunks until end of stream or until the buffer passes
                        // 1,000,000 bytes; a body of exactly 1,000,000 bytes reads to its end and
                        // is kept, a larger one stops just past the limit and is dropped below.
                        while (bytes.size() <= 1_000_000) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            bytes.write(buffer, 0, count)
                        }
                    }
                    if (bytes.size() > 1_000_000) return@runCatching
                    // Decoded with the platform default charset.
                    val text = String(bytes.toByteArray())
                    // Waits on this worker thread, not the main one, for the page before pushing
                    // the list.
                    if (!ready.await(30, TimeUnit.SECONDS)) return@runCatching
                    // JSONObject.quote turns the text into a JavaScript string literal, escaping
                    // quotes and line breaks.
                    val script = "tapekit.setBlocklist(${JSONObject.quote(text)})"
                    main.post { webView?.evaluateJavascript(script, null) }
                    Logx.d("tapekit blocklist updated")
                } finally {
                    connection.disconnect()
                }
            }.onFailure { Logx.w("tapekit blocklist fetch failed", it) }
        }.start()
    }

    /** Asks the kernel to refresh [host]. */
    fun refresh(host: String) {
        main.post {
            webView?.evaluateJavascript(
                "tapekit.refresh(${JSONObject.quote(host)})",
                null,
            )
        }
    }

    private fun call(fn: String, args: List<String>, done: (String) -> Unit): String {
        val id = UUID.randomUUID().toString()
        // Registered before the script is posted so even an immediate reply finds it.
        pending[id] = done
        // The id always goes first and every argument is quoted, so serveTo with u and en yields
        // tapekit.serveTo("<id>","u","en").
        val argList = (listOf(id) + args).joinToString(",") { JSONObject.quote(it) }
        val script = "tapekit.$fn($argList)"
        main.post { webView?.evaluateJavascript(script, null) }
        // Returned so a caller that gives up can remove its entry from pending.
        return id
    }

    /** Serves [url] through the kernel, blocking the calling thread; null when
     * the kernel is not ready within 30s or gives no reply within 90s. */
    fun serveBlocking(url: String, language: String): Reply? {
        // Only starts the background fetch when due; it does not wait for it.
        refreshBlocklist()
        // On the main thread the posted script could not run during these waits, so the call would
        // end in null.
        if (!ready.await(30, TimeUnit.SECONDS)) return null
        val latch = CountDownLatch(1)
        var out: String? = null
        val id = call("serveTo", listOf(url, language)) {
            out = it
            latch.countDown()
        }
        if (!latch.await(90, TimeUnit.SECONDS)) {
            // Dropping the callback makes a late reply find nothing in Bridge.done.
            pending.remove(id)
            return null
        }
        // The reply is JSON with status, a headers object of string values and a base64 body;
        // malformed JSON throws from here.
        val json = JSONObject(out ?: return null)
        val headersJson = json.getJSONObject("headers")
        val headers = buildMap {
            headersJson.keys().forEach { key -> put(key, headersJson.getString(key)) }
        }
        return Reply(
            status = json.getInt("status"),
            headers = headers,
            body = Base64.decode(json.getString("body"), Base64.DEFAULT),
        )
    }

    /** Normalizes [text] in the kernel; yields its name and path. */
    suspend fun normalize(text: String, language: String): Result<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Runs on the IO dispatcher, so this blocking await does not hold the caller's
                // thread.
                if (!ready.await(30, TimeUnit.SECONDS)) error("kernel not ready")
                val done = CompletableDeferred<String>()
                val id = call("normalizeTo", listOf(text, language)) { done.complete(it) }
                val json = runCatching {
                    val reply = withTimeout(60_000L) { done.await() }
                    JSONObject(reply)
                }.also { pending.remove(id) }.getOrThrow()
                // A reply without ok set true becomes a failure carrying the page's message.
                if (!json.optBoolean("ok")) error(json.optString("message"))
                json.getString("name") to json.optString("path")
            }
        }

    private class Bridge {
        @JavascriptInterface
        fun ready() {
            Logx.d("tapekit host ready")
            // Releases every thread blocked on ready.
            ready.countDown()
        }

        @JavascriptInterface
        fun done(id: String, json: String) {
            // Remove then invoke runs each callback at most once; a repeated or unknown id finds
            // nothing and is ignored.
            pending.remove(id)?.invoke(json)
        }
    }
}
