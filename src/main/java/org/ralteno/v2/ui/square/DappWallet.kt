/*
 * Connects web pages in a WebView to a wallet account. An injected provider script talks to the
 * app over one message port per page origin and generation, and each JSON request from the page is
 * sent either to account calls or to confirmation prompts. attach injects the script, and
 * pageReady opens a port for an https page whose origin matches the view. onRequest then launches
 * one coroutine per request, which runs handle and posts the reply back on the same port. Prompts
 * go through a single observable prompt slot that the UI answers through answer, and exclusive
 * together with owner lets only one prompt-holding call run at a time. A generation counter,
 * raised by cancelAll, makes older channels, jobs and prompts stale, and repeated rejections from
 * a site produce cooldowns that grow longer each time.
 */
package org.ralteno.v2.ui.square

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.core.DappTx
import org.ralteno.v2.core.RalteNoAccount

/**
 * Connection and chain state are keyed by the exact origin string. Cooldowns, notices and
 * page-dialog limits are keyed by siteKey, so several subdomains of one registrable domain share
 * one cooldown.
 */
@Suppress("LongMethod")
class DappWallet(private val context: Context, private val scope: CoroutineScope) {
    /**
     * A request that the UI shows through the prompt field. Its answer is completed through
     * answer(), which ignores any Prompt that is no longer the current one. okFirst is the random
     * button order chosen by show, and page marks dialogs raised by pageDialog rather than by
     * wallet requests.
     */
    class Prompt(
        val title: String, val message: String,
        val ok: String, val cancel: String?,
        val danger: Boolean, val delay: Boolean,
        val okFirst: Boolean,
        val page: Boolean,
        val answer: CompletableDeferred<Answer>
    )

    /**
     * Per-site rejection state: count is the number of rejections in a row, until is the end of
     * the cooldown as wall-clock milliseconds (0 when there is none), and level selects the next
     * cooldown length.
     */
    private data class Reject(val count: Int, val until: Long, val level: Int)
    /**
     * One message port opened for a page. origin is the page origin it was opened for, and
     * generation is the counter value at that time, which onRequest and emit compare with the
     * current one.
     */
    private class Channel(val port: WebMessagePortCompat, val origin: String, val generation: Int)

    var account: RalteNoAccount? = null
    var activePointers = 0
    var lastTouch = 0L
    /**
     * The single open prompt that the UI observes. Only show and pageDialog set it, and only
     * answer clears it, including when cancelAll calls answer.
     */
    var prompt by mutableStateOf<Prompt?>(null)
        private set
    /**
     * Compose state holding immutable maps and sets that are replaced on every change rather than
     * mutated, so readers in composition see each update. chains maps an origin to a chain id,
     * connected holds origins that were granted account access, and rejects is keyed by siteKey.
     */
    private var chains by mutableStateOf(mapOf<String, Long>())
    private var connected by mutableStateOf(setOf<String>())
    private var rejects by mutableStateOf(mapOf<String, Reject>())
    /**
     * Millisecond timestamps of recent notices and page dialogs per siteKey, filtered by age and
     * written back each time they are checked. pageDialogMuted holds the time until which a site's
     * page dialogs are refused.
     */
    private val notices = LinkedHashMap<String, List<Long>>()
    private val pageDialogs = LinkedHashMap<String, List<Long>>()
    private val pageDialogMuted = LinkedHashMap<String, Long>()
    /** Decides whether a .tape origin gets the verified label; null when unknown. */
    var verified: (String) -> Boolean? = { null }
    /**
     * Coroutines of requests still in flight, kept so cancelAll can cancel them; each job removes
     * itself on completion.
     */
    private val jobs = mutableSetOf<Job>()
    /**
     * Raised only by cancelAll. Channels, prompts and requests started under an older value are
     * treated as stale.
     */
    private var generation = 0
    /**
     * Replaces the channel placeholder in the provider script and is the data of the message that
     * hands the page its port.
     */
    private val token = "ralteno-wallet"
    // owner == generation while a prompt-holding call is in flight; null when nobody holds it.
    private var owner: Int? = null
    private val channels = mutableListOf<Channel>()
    /**
     * Port callbacks are delivered on the main looper through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var webView: WebView? = null

    /**
     * True while a call holding the prompt under the current generation runs, or while any prompt
     * is open. After cancelAll, an owner left over from the old generation no longer counts.
     */
    val busy: Boolean get() = owner == generation || prompt != null

    companion object {
        fun originOf(u: Uri): String = buildString {
            append(u.scheme?.lowercase()).append("://")
            append(u.host?.let(SiteName::clean))
            if (u.port > 0) append(":").append(u.port)
        }
        /**
         * Null for a null URL or one without a host, such as about:blank, so comparisons against
         * such pages never match a wallet origin.
         */
        fun originOf(url: String?): String? =
            url?.let { Uri.parse(it) }?.takeIf { !it.host.isNullOrEmpty() }?.let { originOf(it) }
        /**
         * Only https origins that have a host can get a channel; http and file pages are refused.
         */
        fun allowed(origin: String) = Uri.parse(origin).let { it.scheme == "https" && !it.host.isNullOrEmpty() }

        /** Key for rate limits and cooldowns: the registrable domain, or the full name for
         *  *.tape hosts; the origin itself when it has no usable host. */
        fun siteKey(origin: String): String {
            val host = Uri.parse(origin).host ?: return origin
            val clean = SiteName.clean(host)
            // .tape names are kept whole, so two .tape sites never share limits, while other hosts
            // collapse to their registrable domain.
            return if (clean.endsWith(".tape")) clean else SiteName.registrable(clean)
        }

        /** The registrable domain, followed by the full host in brackets when they differ;
         *  *.tape names are shown without the suffix. */
        fun display(origin: String): String {
            val uri = Uri.parse(origin)
            val host = uri.host ?: return origin
            val clean = SiteName.clean(host)
            if (clean.endsWith(".tape")) return clean.removeSuffix(".tape")
            val port = if (uri.port > 0) ":${uri.port}" else ""
            val main = SiteName.registrable(clean)
            return if (main == clean) "$clean$port" else "$main（$clean$port）"
        }

        /** Page-supplied text with control and invisible characters made visible, indented,
         *  at most 20 lines. */
        fun pageText(s: String): String {
            val clean = buildString {
                s.codePoints().forEach { c ->
                    val shown = when {
                        // These code points are replaced by a visible tag: C0 controls other than
                        // newline and tab, DEL and C1 controls, zero-width and direction marks,
                        // line and paragraph separators and embedding overrides, invisible format
                        // controls, the byte-order mark, the Arabic letter mark, and the private
                        // use area.
                        c < 0x20 && c != '\n'.code && c != '\t'.code -> -1
                        c in 0x7f..0x9f -> -1
                        c in 0x200b..0x200f -> -1
                        c in 0x2028..0x202e -> -1
                        c in 0x2060..0x206f -> -1
                        c == 0xfeff -> -1
                        c == 0x61c -> -1
                        c in 0xe000..0xf8ff -> -1
                        else -> c
                    }
                    // %04X pads to at least four uppercase hex digits, so a zero-width space
                    // appears as ⟦U+200B⟧ and a carriage return as ⟦U+000D⟧. Hidden characters
                    // thus become visible text instead of vanishing.
                    if (shown < 0) append(String.format("⟦U+%04X⟧", c))
                    else appendCodePoint(shown)
                }
            }
            // Lines starting with 【 are dropped.
            return clean.split('\n').filter { !it.trim().startsWith("【") }.take(20)
                .joinToString("\n") { "  $it" }
        }

        /**
         * Accepts only a string with a 0x or 0X prefix and parses the rest as hex. "0x1" gives 1
         * and "0xC4" gives 196. A JSON number, a decimal string, a bare "0x" or a value too large
         * for a Long gives null.
         */
        fun parseChainId(raw: Any?): Long? {
            val s = (raw as? String)?.takeIf { it.startsWith("0x", true) }
                ?.substring(2) ?: return null
            return s.toLongOrNull(16)
        }
    }

    /** Injects the provider script at document start; returns false when the WebView lacks
     *  the required features or the injection fails. */
    fun attach(view: WebView): Boolean {
        // The view is stored before the feature check, so a later pageReady on an unsupported
        // WebView still finds it but stops at its own supported check.
        webView = view
        if (!supported) {
            Logx.w("webview too old for the wallet")
            return false
        }
        // The script is read from the app assets on every attach, and both placeholders are filled
        // in by plain text replacement before injection.
        val src = context.assets.open("tapekit/provider.js").bufferedReader().use { it.readText() }
            .replace("__TT_CHANNEL__", token)
            .replace("__TT_PLATFORM__", "android")
        return try {
            // The "*" rule injects the script for every origin; restrictions come later, when
            // pageReady decides which pages get a port.
            WebViewCompat.addDocumentStartJavaScript(view, src, setOf("*"))
            true
        } catch (e: Throwable) {
            Logx.w("wallet attach failed: $e")
            false
        }
    }

    /**
     * All six features must be present: injection needs DOCUMENT_START_SCRIPT, and the port
     * exchange needs the channel, posting, callback and close features.
     */
    private val supported get() = listOf(
        WebViewFeature.DOCUMENT_START_SCRIPT, WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL,
        WebViewFeature.POST_WEB_MESSAGE, WebViewFeature.WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK,
        WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE, WebViewFeature.WEB_MESSAGE_PORT_CLOSE,
    ).all { WebViewFeature.isFeatureSupported(it) }

    /**
     * Opens a channel for url only while it is still the page shown, so a call that arrives after
     * navigation opens nothing.
     */
    fun pageReady(url: String?) {
        val view = webView ?: return
        val origin = originOf(url) ?: return
        // An origin that is not allowed gets no channel; requests from a stale page fail
        // the origin check in onRequest.
        if (!supported || !allowed(origin) || originOf(view.url) != origin) return
        // A page that already holds a channel of this generation gets no second one.
        if (channels.any { it.origin == origin && it.generation == generation }) return
        try {
            // Index 0 stays with the app and receives the page's requests; index 1 is transferred
            // to the page.
            val pair = WebViewCompat.createWebMessageChannel(view)
            val mine = pair[0]
            val theirs = pair[1]
            // Built first so the callback is bound to this channel and its generation.
            val channel = Channel(mine, origin, generation)
            // The callback runs on the main thread through the handler, and a message without data
            // is dropped.
            mine.setWebMessageCallback(main, object : WebMessagePortCompat.WebMessageCallbackCompat() {
                override fun onMessage(port: WebMessagePortCompat, message: WebMessageCompat?) {
                    onRequest(channel, message?.data ?: return)
                }
            })
            channels.add(channel)
            // The second port is handed to the page together with the channel token.
            WebViewCompat.postWebMessage(
                view, WebMessageCompat(token, arrayOf(theirs)), Uri.parse(origin)
            )
        } catch (e: Throwable) {
            Logx.w("wallet channel failed: $e")
        }
    }

    /**
     * The identity check turns a late or repeated answer for a prompt that was already replaced or
     * cleared into a no-op. The slot is cleared before completing, so it is already free when the
     * waiting coroutine resumes.
     */
    fun answer(p: Prompt, a: Answer) {
        if (prompt !== p) return
        prompt = null
        p.answer.complete(a)
    }

    /** Drops every pending prompt, request and channel; an open prompt is answered NO. */
    fun cancelAll() {
        // Raising generation first means the prompt answered below, and any request still running,
        // see a changed generation and end as stale.
        generation++
        owner = null
        prompt?.let { answer(it, Answer.NO) }
        // The set is copied because a cancelled job may remove itself from jobs in its completion
        // handler.
        jobs.toList().forEach { it.cancel() }
        jobs.clear()
        // Closing the app-side ports cuts the pages off; errors from ports that are already closed
        // are ignored.
        channels.forEach { runCatching { it.port.close() } }
        channels.clear()
    }

    /**
     * Origins with no stored choice, including null, use WalletChain.XLAYER.
     */
    fun chainId(origin: String?) = origin?.let { chains[it] } ?: WalletChain.XLAYER
    fun isConnected(origin: String?) = origin != null && origin in connected
    /**
     * A cooldown is active while the site's until lies in the future; a site with no record reads
     * 0 and is never cooling down.
     */
    fun isCoolingDown(origin: String?) = origin?.let {
        (rejects[siteKey(it)]?.until ?: 0L) > System.currentTimeMillis()
    } == true
    /**
     * Removing the record also drops its level, so the next cooldown for this site starts again at
     * 30 seconds; the page-dialog mute is lifted as well.
     */
    fun clearCooldown(origin: String) {
        rejects = rejects - siteKey(origin)
        pageDialogMuted.remove(siteKey(origin))
    }
    fun disconnect(origin: String) {
        // The page is told with an empty accounts list; the origin's chain choice is kept.
        connected = connected - origin
        emit(origin, "accountsChanged", JSONArray())
    }
    fun setChain(id: Long, origin: String) {
        // Unknown chain ids and the chain already in effect are ignored, so no redundant
        // chainChanged event is sent.
        if (id !in WalletChain.all || id == chainId(origin)) return
        chains = chains + (origin to id)
        emit(origin, "chainChanged", WalletChain.hex(id))
    }

    /**
     * Events go only to current-generation channels of the origin the view still shows. They carry
     * event and data but no id, which sets them apart from replies built by send.
     */
    private fun emit(origin: String, event: String, data: Any?) {
        val view = webView ?: return
        if (originOf(view.url) != origin) return
        val arg = JSONObject().put("event", event).put("data", data).toString()
        channels.filter { it.origin == origin && it.generation == generation }
            .forEach { runCatching { it.port.postMessage(WebMessageCompat(arg)) } }
    }

    // -------------------------------------------------------------- page dialog
    // Shows a page's alert or confirm as a prompt; `done` gets the answer. Returns false
    // when the site is muted or the wallet is busy, so no dialog opens.
    fun pageDialog(origin: String, message: String, withCancel: Boolean, done: (Boolean) -> Unit): Boolean {
        val site = siteKey(origin)
        val now = System.currentTimeMillis()
        // Three dialogs inside ten seconds mute the site for a minute.
        if ((pageDialogMuted[site] ?: 0L) > now) return false
        // Example: with dialogs at 0 s, 3 s and 6 s, a call at 8 s finds three recent ones, mutes
        // the site until 68 s and returns false. Without that call, one at 11 s would see only two
        // recent dialogs and could open.
        val recent = (pageDialogs[site] ?: emptyList()).filter { now - it < 10_000L }
        if (recent.size >= 3) {
            pageDialogMuted[site] = now + 60_000L
            return false
        }
        // The timestamp is recorded only after the busy check, so refused calls do not count
        // toward the limit.
        if (busy) return false
        pageDialogs[site] = recent + now
        val answer = CompletableDeferred<Answer>()
        val gen = generation
        // Holding owner keeps wallet requests out through busy until done has run, even though
        // this dialog does not go through exclusive.
        owner = gen
        prompt = Prompt(
            localized(R.string.v2_browser_alert_from, display(origin)),
            localized(R.string.v2_browser_page_content) + "\n\n" + pageText(message),
            context.getString(android.R.string.ok),
            if (withCancel) context.getString(android.R.string.cancel) else null,
            danger = false, delay = false, okFirst = false, page = true, answer = answer
        )
        // done gets false for Answer.NO, whether it comes from the cancel button or from
        // cancelAll.
        scope.launch {
            try {
                done(answer.await() == Answer.YES)
            } finally {
                // Releases only this dialog's hold; after cancelAll, owner belongs to no one or to
                // a newer generation.
                if (owner == gen) owner = null
            }
        }
        return true
    }

    // -------------------------------------------------------------- requests

    private fun onRequest(ch: Channel, data: String) {
        // Malformed JSON is dropped without a reply, since there is no id to answer. A missing id
        // becomes the empty string.
        val req = runCatching { JSONObject(data) }.getOrNull() ?: return
        val id = req.optString("id")
        // Requests on a port from an earlier generation, or arriving after the view has moved to
        // another origin, get an unauthorized reply on that same port.
        if (ch.generation != generation || originOf(webView?.url) != ch.origin) {
            send(id, ch, null, WalletRpcError.unauthorized())
            return
        }
        val method = req.optString("method")
        val params = req.optJSONArray("params") ?: JSONArray()
        // Captured here so the reply step can tell whether cancelAll ran while handle was
        // suspended.
        val gen = generation
        val job = scope.launch {
            try {
                val result = handle(method, params, ch.origin)
                // A request that outlived cancelAll is answered with an error, not its result.
                if (gen != generation) send(id, ch, null, WalletRpcError.internal())
                else send(id, ch, result, null)
            } catch (e: CancellationException) {
                // The page is answered before the cancellation propagates.
                send(id, ch, null, WalletRpcError.internal())
                // Rethrowing keeps the coroutine cancelled instead of letting it complete
                // normally.
                throw e
            } catch (e: WalletRpcError) {
                // Deliberate wallet errors carry their own code and message to the page; any other
                // exception becomes an internal error.
                send(id, ch, null, e)
            } catch (e: Exception) {
                send(id, ch, null, WalletRpcError.internal())
            }
        }
        // The completion handler removes the job whether it finished, failed or was cancelled.
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
    }

    private fun send(id: String, ch: Channel, result: String?, error: WalletRpcError?) {
        // result is JSON text such as ["0xabc"] or null, and it is stored as a string value
        // without being parsed, so the page receives the encoded text inside the reply. A null
        // result is sent as the text null.
        val out = JSONObject().put("id", id)
        if (error != null) out.put("error", JSONObject().put("code", error.code).put("message", error.message))
        else out.put("result", result ?: "null")
        // The port may have been closed in the meantime; a failed post is ignored.
        runCatching { ch.port.postMessage(WebMessageCompat(out.toString())) }
    }

    /**
     * Busy is checked before the cooldown, so a site in cooldown gets busy while another prompt is
     * open. There is no suspension point between the busy check and setting owner.
     */
    private suspend fun <T> exclusive(origin: String, body: suspend () -> T): T {
        if (busy) throw WalletRpcError.busy()
        if (isCoolingDown(origin)) throw WalletRpcError.rejected()
        val gen = generation
        owner = gen
        try {
            return body()
        } finally {
            // cancelAll may have dropped the owner already: only release our own hold.
            if (owner == gen) owner = null
        }
    }

    /**
     * Any outcome that is not a rejection resets count and until but keeps level, so later
     * cooldowns for the site stay at the length already reached.
     */
    private fun record(origin: String, rejected: Boolean) {
        val site = siteKey(origin)
        val now = System.currentTimeMillis()
        val r = rejects[site] ?: Reject(0, 0, 0)
        // Once a cooldown has run out, the rejection count starts again from zero.
        val cur = if (r.until > now || r.count < 3) r else r.copy(count = 0)
        if (!rejected) {
            rejects = rejects + (site to cur.copy(count = 0, until = 0L))
            return
        }
        val n = cur.copy(count = cur.count + 1)
        // Example: three rejections in a row give a 30 s cooldown and level 1. After it expires
        // the count restarts, and three more give 120 s, then 300 s. Every later cooldown stays at
        // 300 s because the index is capped at the last entry.
        rejects = rejects + (site to if (n.count < 3) n else
            n.copy(until = now + listOf(30, 120, 300).let { it[min(n.level, it.size - 1)] } * 1000L,
                level = n.level + 1))
    }

    private suspend fun show(
        title: String, message: String, ok: String, cancel: String?,
        danger: Boolean = false, delay: Boolean = true, shuffle: Boolean = true,
    ): Answer {
        // Returns NOT_SHOWN at once when another prompt holds the slot, without queueing.
        // Otherwise it suspends until the prompt is answered or cancelAll answers NO.
        if (prompt != null) return Answer.NOT_SHOWN
        val a = CompletableDeferred<Answer>()
        prompt = Prompt(title, message, ok, cancel, danger, delay,
            shuffle && Random.nextBoolean(), page = false, answer = a)
        return a.await()
    }

    /** Shows an informational prompt. Without `retry` at most two per site per minute are
     *  shown; with `retry` it keeps trying once a second for up to 30 attempts while another
     *  prompt is open. */
    internal suspend fun notice(
        origin: String, title: String, message: String,
        gen: Int?, retry: Boolean = false,
    ) {
        // The timestamp is recorded before any attempt, so a notice that never gets shown still
        // counts toward the limit.
        val site = siteKey(origin)
        val now = System.currentTimeMillis()
        val recent = (notices[site] ?: emptyList()).filter { now - it < 60_000L }
        // Example: after notices at 0 s and 20 s, a third at 40 s without retry is skipped. One at
        // 61 s sees only the 20 s entry and is shown.
        if (!retry && recent.size >= 2) return
        notices[site] = recent + now
        repeat(if (retry) 30 else 1) {
            // A non-null gen stops the retries once cancelAll has run; a null gen keeps retrying
            // across resets.
            if (gen != null && gen != generation) return
            // This return leaves notice as soon as the prompt has been shown and answered; only
            // NOT_SHOWN leads to the one-second wait and another try.
            if (show(title, message, context.getString(android.R.string.ok), null,
                    delay = false, shuffle = false) != Answer.NOT_SHOWN) return
            delay(1_000)
        }
    }

    internal fun localized(id: Int, vararg args: Any?) = context.getString(id, *args)
    private fun siteLabel(origin: String): String {
        // A missing host becomes the empty string and so gets the unverified label.
        val host = Uri.parse(origin).host ?: ""
        // Only .tape names can be verified; everything else is labelled unverified.
        if (!host.endsWith(".tape")) return localized(R.string.v2_wallet_site_unverified)
        // A verified callback that returns false or null gives the unverified .tape label.
        return if (verified(origin) == true) localized(R.string.v2_wallet_site_verified)
            else localized(R.string.v2_wallet_site_tape_unverified)
    }

    // -------------------------------------------------------------- dispatch

    private suspend fun handle(method: String, params: JSONArray, origin: String): String {
        // Every method, even eth_chainId, fails with disconnected when no account is set.
        val account = this.account ?: throw WalletRpcError.disconnected()
        val address = account.walletAddress()
        // Labels shown in the prompts: the displayed site name and its verification label.
        val site = display(origin)
        val label = siteLabel(origin)
        val chain = chainId(origin)
        // gen is passed to the prompts so each can check, before and after asking, that cancelAll
        // has not run in between.
        val gen = generation

        return when (method) {
            "eth_chainId", "net_version" ->
                if (method == "eth_chainId") JSONObject.quote(WalletChain.hex(chain))
                else JSONObject.quote(chain.toString())
            "eth_accounts" -> if (origin in connected) JSONArray().put(address).toString() else "[]"
            "eth_requestAccounts", "wallet_requestPermissions" -> {
                // An origin that is already connected gets the accounts without a prompt.
                // Otherwise a rejected prompt throws rejected, and the origin stays unconnected.
                if (origin !in connected) {
                    val ok = exclusive(origin) {
                        ask(origin, gen,
                            localized(R.string.v2_wallet_connect_title),
                            localized(R.string.v2_wallet_connect_msg,
                                label, site, address, WalletChain.name(chain)),
                            localized(R.string.v2_wallet_connect))
                    }
                    if (!ok) throw WalletRpcError.rejected()
                    connected = connected + origin
                    Logx.d("wallet connected")
                }
                // wallet_requestPermissions answers with a single eth_accounts permission object
                // instead of the address list.
                if (method == "eth_requestAccounts") JSONArray().put(address).toString()
                else JSONArray().put(JSONObject().put("parentCapability", "eth_accounts")).toString()
            }
            "wallet_getPermissions" ->
                if (origin in connected) JSONArray().put(JSONObject().put("parentCapability", "eth_accounts")).toString()
                else "[]"
            "wallet_revokePermissions" -> { disconnect(origin); "null" }

            "wallet_addEthereumChain", "wallet_switchEthereumChain" -> {
                if (origin !in connected) throw WalletRpcError.unauthorized()
                // The id comes from params[0].chainId as a 0x hex string. For example, "0x1" is 1,
                // and it is refused with 4902 when WalletChain.all lacks it.
                val targetId = parseChainId(params.optJSONObject(0)?.opt("chainId"))
                if (targetId == null || targetId !in WalletChain.all)
                    throw WalletRpcError(4902, "Unrecognized chain ID.")
                // Switching to the chain already in effect succeeds without a prompt.
                if (targetId != chain) {
                    val ok = exclusive(origin) {
                        ask(origin, gen,
                            localized(R.string.v2_wallet_switch_title),
                            localized(R.string.v2_wallet_switch_msg, label, site, WalletChain.name(targetId)),
                            localized(R.string.v2_wallet_switch))
                    }
                    if (!ok) throw WalletRpcError.rejected()
                    setChain(targetId, origin)
                }
                "null"
            }

            "personal_sign" -> {
                if (origin !in connected) throw WalletRpcError.unauthorized()
                // The params hold the message and optionally an address, in either order. When two
                // strings are given, the one equal to the wallet address (ignoring case) marks the
                // other as the message; if neither matches, the request is invalid.
                val first = params.opt(0) as? String ?: throw WalletRpcError.invalid()
                if (params.length() > 1 && params.opt(1) !is String) throw WalletRpcError.invalid()
                val second = params.opt(1) as? String
                val hex = when {
                    second != null && first.equals(address, true) -> second
                    second != null && second.equals(address, true) -> first
                    // A single string is taken as the message.
                    second == null -> first
                    else -> throw WalletRpcError.invalid()
                }
                // The value signed later is m.hex from dappMessage, not the raw parameter.
                val m = account.dappMessage(origin, hex)
                // Blind messages and messages tied to another site are shown as dangerous.
                val threat = m.blind || m.foreignSite != null
                val ok = exclusive(origin) { AskPersonalSign(m, this@DappWallet, label, site, threat, origin, gen)() }
                if (!ok) throw WalletRpcError.rejected()
                // Rechecked after approval, so a reset between the answer and the signing stops
                // the signature.
                if (gen != generation) throw WalletRpcError.rejected()
                JSONObject.quote(account.dappPersonalSign(m.hex))
            }

            // Raw signing is refused; only typed data v3/v4 is shown and signed.
            "eth_sign", "eth_signTypedData", "eth_signTypedData_v3",
            "eth_signTypedData_v4", "eth_signTransaction" -> {
                if (method == "eth_signTypedData_v3" || method == "eth_signTypedData_v4") {
                    if (origin !in connected) throw WalletRpcError.unauthorized()
                    // The address in params[0] must match the wallet, ignoring case. A missing
                    // value also fails, because comparing null with the address is false.
                    if (!(params.opt(0) as? String).equals(address, true))
                        throw WalletRpcError.invalid()
                    val version = if (method == "eth_signTypedData_v3") 3 else 4
                    // The typed data may arrive as a JSON string or as an object, which is turned
                    // back into text.
                    val json = params.opt(1)?.let { it as? String ?: it.toString() }
                        ?: throw WalletRpcError.invalid()
                    // Decoding runs inside exclusive, so a decode failure releases the hold.
                    exclusive(origin) {
                        HandleSignTypedData(account, chain, json, version, this@DappWallet, origin, gen, label, site)()
                    }
                } else {
                    throw WalletRpcError.unsupported()
                }
            }

            "eth_sendTransaction" -> {
                if (origin !in connected) throw WalletRpcError.unauthorized()
                val txJson = params.optJSONObject(0)?.toString() ?: throw WalletRpcError.invalid()
                // The transaction object is passed on as JSON text, and HandleTx's result becomes
                // the reply.
                exclusive(origin) { HandleTx(account, chain, origin, txJson, this@DappWallet, label, site, gen)() }
            }

            else -> try {
                // Every other method is forwarded to the account as an RPC on the origin's chain,
                // with params as JSON text.
                account.dappRpc(chain, origin, method, params.toString())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are mapped from their message text: a message starting with
                // unsupported-method becomes unsupported, rate-limited and getlogs-range become
                // limited, and anything else becomes internal, so raw error text never reaches the
                // page.
                val msg = e.message.orEmpty()
                throw if (msg.startsWith("unsupported-method"))
                    WalletRpcError.unsupported()
                else if (msg == "rate-limited" || msg == "getlogs-range")
                    WalletRpcError.limited()
                else WalletRpcError.internal()
            }
        }
    }

    internal fun handleStillHere(gen: Int) {
        // Throws rejected instead of returning false, so a stale call unwinds through exclusive
        // and gets an error reply from onRequest.
        if (gen != generation) throw WalletRpcError.rejected()
    }

    /** Asks a yes/no question for `origin` and records the answer for the cooldown. Fails
     *  when the wallet was reset meanwhile or the prompt could not be shown. */
    internal suspend fun ask(
        origin: String, gen: Int, title: String, message: String, ok: String, danger: Boolean = false,
    ): Boolean {
        // A request already made stale by a reset opens no prompt.
        handleStillHere(gen)
        val a = show(title, message, ok, context.getString(android.R.string.cancel),
            danger, delay = true, shuffle = true)
        // A reset during the wait throws here, before record, so the NO that cancelAll supplies is
        // not counted as a rejection.
        handleStillHere(gen)
        // Another open prompt is reported to the page as busy.
        if (a == Answer.NOT_SHOWN) throw WalletRpcError.busy()
        // Only an explicit NO counts toward the cooldown; YES resets the count.
        record(origin, a == Answer.NO)
        return a == Answer.YES
    }

    internal suspend fun askDanger(origin: String, gen: Int, message: String): Boolean {
        // Waits 300 ms, then asks with the danger styling.
        delay(300)
        return ask(origin, gen, localized(R.string.v2_wallet_danger_title), message,
            localized(R.string.v2_wallet_danger_confirm), danger = true)
    }

    /** Maps a core error code to a user-facing sentence; `typed` selects the typed-data
     *  fallback for unknown codes. */
    fun errorText(code: String, typed: Boolean): String = when {
        code == "insufficient-balance" -> localized(R.string.v2_wallet_err_balance)
        code == "insufficient-gas" -> localized(R.string.v2_wallet_err_gas)
        code == "no-contract-creation" -> localized(R.string.v2_wallet_err_create)
        code == "chain-mismatch" -> localized(R.string.v2_wallet_err_chain)
        code == "fee-changed" || code == "ticket-mismatch" -> localized(R.string.v2_wallet_err_fee)
        code == "domain-mismatch" -> localized(R.string.v2_wallet_err_domain)
        code == "domain-no-chain" -> localized(R.string.v2_wallet_err_nochain)
        code == "typed-extra-fields" -> localized(R.string.v2_wallet_err_extra)
        code == "nonce-mismatch" -> localized(R.string.v2_wallet_err_nonce)
        code == "rate-limited" -> localized(R.string.v2_wallet_err_rate)
        code == "maybe-sent" -> localized(R.string.v2_wallet_err_unknown)
        // The text after the prefix goes into the message, so "will-fail: execution reverted"
        // passes "execution reverted".
        code.startsWith("will-fail: ") ->
            localized(R.string.v2_wallet_err_fail, code.removePrefix("will-fail: "))
        typed -> localized(R.string.v2_wallet_err_typed)
        else -> localized(R.string.v2_wallet_err_generic)
    }

    /** Human-readable lines describing a transaction for the confirmation prompt. */
    fun txLines(t: DappTx): String {
        // Lines follow a fixed order and are joined with newlines: network first, then the action
        // block, then the value when there is no call data, and the fee last.
        val sep = localized(R.string.v2_wallet_sep)
        val lines = mutableListOf<String>()
        lines.add(localized(R.string.v2_wallet_l_network) + sep + t.chainName)
        // A symbol that is not known is marked as self-claimed; with no symbol at all, the
        // unknown-token text is used.
        val tokenSymbol = t.tokenSymbol?.let {
            if (t.tokenKnown) it else localized(R.string.v2_wallet_self_claimed, it)
        } ?: localized(R.string.v2_wallet_unknown_token)
        // When call data is present the value gets no line of its own, so a nonzero native amount
        // sent along with a call appears only as this warning.
        val paying = if (t.dataLen > 0 && t.value != "0")
            "\u26a0\ufe0f " + localized(R.string.v2_wallet_also_pay, t.value, t.symbol) else null

        val action = t.action
        if (action != null) {
            lines.add(localized(R.string.v2_wallet_l_action) + sep + actionText(action))
            if (paying != null) lines.add(paying)
            t.token?.let {
                // NFTs get the NFT label, approvals over a whole collection get the asset-contract
                // label, and other actions get the token label; the contract address follows in
                // full-width brackets.
                val label = if (t.nft) R.string.v2_wallet_l_nft
                    else if (action == "approval-for-all" || action == "revoke-all")
                        R.string.v2_wallet_l_asset_contract
                    else R.string.v2_wallet_l_token
                lines.add(localized(label) + sep + "$tokenSymbol（$it）")
            }
            val amount = t.tokenAmount
            // For NFTs tokenAmount is shown as an id, unlimited approvals say unlimited, and raw
            // amounts use the raw-amount unit in place of the symbol.
            if (t.nft && amount != null) {
                lines.add(localized(R.string.v2_wallet_l_nft_id) + sep + "#$amount")
            } else if (t.unlimited) {
                lines.add(localized(R.string.v2_wallet_l_amount) + sep + localized(R.string.v2_wallet_unlimited))
            } else if (amount != null) {
                val unit = if (t.rawAmount) localized(R.string.v2_wallet_raw_amount) else tokenSymbol
                lines.add(localized(R.string.v2_wallet_l_amount) + sep + "$amount $unit")
            }
            t.expiry?.let { lines.add(localized(R.string.v2_wallet_l_expiry) + sep + it) }
            t.from?.let { lines.add(localized(R.string.v2_wallet_l_from) + sep + it) }
            // Transfers name the counterparty as the recipient; every other action names it as the
            // spender.
            t.counterparty?.let { lines.add(localized(
                if (action in setOf("transfer", "transfer-from", "nft-transfer-from"))
                    R.string.v2_wallet_l_recipient else R.string.v2_wallet_l_spender) + sep + it) }
            lines.add(localized(R.string.v2_wallet_l_contract) + sep + t.to)
            if (t.extraData) lines.add(localized(R.string.v2_wallet_extra_data))
        } else if (t.dataLen > 0) {
            // Call data without a recognized action shows the function selector, or an empty one
            // when it is absent.
            lines.add(localized(R.string.v2_wallet_l_action) + sep +
                localized(R.string.v2_wallet_act_unknown, t.selector.orEmpty()))
            if (paying != null) lines.add(paying)
            lines.add(localized(R.string.v2_wallet_l_contract) + sep + t.to)
        } else {
            // A plain transfer shows its destination labelled either as a contract or as a
            // recipient address, depending on toIsContract.
            lines.add(localized(
                if (t.toIsContract) R.string.v2_wallet_l_contract else R.string.v2_wallet_l_to) + sep + t.to)
        }
        if (t.dataLen == 0) lines.add(localized(R.string.v2_wallet_l_value) + sep + "${t.value} ${t.symbol}")
        lines.add(localized(R.string.v2_wallet_l_fee) + sep + "${t.fee} ${t.symbol}")
        return lines.joinToString("\n")
    }

    /**
     * Any action string not listed falls through to the permit2 approval text.
     */
    private fun actionText(a: String) = localized(when (a) {
        "approve" -> R.string.v2_wallet_act_approve
        "increase-allowance" -> R.string.v2_wallet_act_increase_allowance
        "revoke" -> R.string.v2_wallet_act_revoke
        "nft-approve" -> R.string.v2_wallet_act_nft_approve
        "transfer" -> R.string.v2_wallet_act_transfer
        "transfer-from" -> R.string.v2_wallet_act_transfer_from
        "approval-for-all" -> R.string.v2_wallet_act_approval_for_all
        "revoke-all" -> R.string.v2_wallet_act_revoke_all
        "nft-transfer-from" -> R.string.v2_wallet_act_nft_transfer_from
        else -> R.string.v2_wallet_act_permit2_approve
    })
}
