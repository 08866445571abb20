/*
 * Shows a browser screen that loads `.tape` sites and ordinary web pages in a WebView, with an
 * address field, an overflow menu, a progress bar and wallet confirmation dialogs. The top-level
 * helpers turn urls into their short display form, resolve `tape:` links and turn Tapekit replies
 * into WebResourceResponse objects for the WebView. SquareScreen keeps its state in remembered
 * MutableState objects and hands those same objects to open() and to the WebView clients, so
 * writes from either side reach the toolbar on the next recomposition. One DappWallet lives per
 * screen: it is attached to the WebView in the factory and fed touch timing by the WebView's touch
 * listener, and its pending prompt is shown by WalletPromptDialog, which holds back the confirm
 * button until timing checks pass.
 */
package org.ralteno.v2.ui.square

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.res.stringResource
import java.io.ByteArrayInputStream
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Reason phrases for the statuses toResponse may pass on; any status not listed gets the phrase
 * "Status" there.
 */
private val REASONS = mapOf(
    200 to "OK", 204 to "No Content", 400 to "Bad Request", 402 to "Payment Required",
    404 to "Not Found", 413 to "Payload Too Large", 451 to "Unavailable For Legal Reasons",
    500 to "Internal Server Error", 502 to "Bad Gateway", 503 to "Service Unavailable",
)

/**
 * The suffix includes the dot, so "12.34.tape" matches but a host merely ending in "tape" does
 * not; it is used both to recognise `.tape` hosts and to strip the suffix for display.
 */
private const val TAPE_SUFFIX = ".tape"

/** The square's start page, served like any other .tape site. */
private const val HOME_URL = "https://2.2.0.tape/"

/**
 * A getter, so the locale is read again on each access and a locale change applies to the next
 * TapekitHost.normalize call; the value is a BCP 47 tag such as "en-US".
 */
internal val Language: String get() = Locale.getDefault().toLanguageTag()

internal fun display(url: String?): String {
    if (url.isNullOrEmpty()) return ""
    val u = Uri.parse(url)
    // Urls with no host, such as "about:blank", are shown exactly as given.
    val host = u.host ?: return url
    if (host.endsWith(TAPE_SUFFIX) && u.scheme == "https") {
        val path = u.encodedPath?.takeIf { it != "/" }.orEmpty()
        val query = u.encodedQuery?.let { "?$it" }.orEmpty()
        return host.removeSuffix(TAPE_SUFFIX) + path + query
    }
    return url
}

private fun siteUrl(name: String, path: String): String = "https://$name/${path.removePrefix("/")}"

/** True for https urls whose host ends in `.tape`. */
internal fun isTape(url: String?): Boolean = url?.let {
    // Uri.parse is lenient and does not throw; a url it cannot split yields a null host, so the
    // check returns false.
    val u = Uri.parse(it)
    u.scheme == "https" && u.host?.endsWith(TAPE_SUFFIX) == true
} ?: false

/** True when [url] carries the `tape:` scheme, optionally prefixed
 *  `web+tape:`. */
internal fun isTapeScheme(url: String): Boolean =
    Regex("""^(?:web\+)?tape:""", RegexOption.IGNORE_CASE).containsMatchIn(url)

/**
 * Resolves a `tape:` / `web+tape:` scheme link to an https url, or
 * null when the host is not a tape address. The rest of the url (path,
 * query) is preserved:
 *   tape://2.2.0.8847.tape/chat  ->  https://2.2.0.8847.tape/chat
 */
internal fun fromTapeScheme(url: String): String? {
    val m = Regex("""^(?:web\+)?tape://([^/?#]+)(.*)$""", RegexOption.IGNORE_CASE)
        .find(url) ?: return null
    // Lowercases the host and drops one trailing dot, so "12.34.TAPE." is checked as "12.34.tape".
    val host = m.groupValues[1].lowercase().removeSuffix(".")
    // The host must be two to four dot-separated digit groups, optionally followed by .tape.
    // "12.34" becomes "12.34.tape", and "1.2.3.tape" is kept as it is.
    if (!Regex("""^[0-9]+(\.[0-9]+){1,3}(\.tape)?$""").matches(host)) return null
    val name = if (host.endsWith(TAPE_SUFFIX)) host else host + TAPE_SUFFIX
    val tail = m.groupValues[2].ifEmpty { "/" }
    return "https://$name$tail"
}

/**
 * WebResourceResponse rejects 3xx status codes and empty reason phrases, which is why redirects
 * are remapped below and unlisted statuses still get a non-empty phrase.
 */
internal fun TapekitHost.Reply.toResponse(): WebResourceResponse {
    // Headers are looked up and filtered by lowercase name, so this expects the reply's header map
    // to use lowercase keys. Example: "text/html; charset=UTF-8" gives mime "text/html" and
    // charset "UTF-8"; without a charset parameter, null is passed.
    val ct = headers["content-type"] ?: "application/octet-stream"
    val mime = ct.substringBefore(';').trim()
    val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(ct)?.groupValues?.get(1)?.trim()
    // Redirect statuses are reported as 502 Bad Gateway.
    val status = if (this.status in 300..399) 502 else this.status
    return WebResourceResponse(
        mime, charset, status, REASONS[status] ?: "Status",
        headers.filterKeys { it != "content-type" && it != "content-length" }, ByteArrayInputStream(body),
    )
}

/** Empty 403 reply for requests that are not allowed. */
internal fun forbidden(): WebResourceResponse =
    WebResourceResponse(
        "text/plain", "utf-8", 403, "Forbidden",
        mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)),
    )

/** 504 reply for requests the Tapekit kernel did not answer. */
internal fun failed(): WebResourceResponse =
    WebResourceResponse(
        "text/plain", "utf-8", 504, "Gateway Timeout",
        mapOf("Cache-Control" to "no-store"), ByteArrayInputStream("Tapekit kernel did not answer".toByteArray()),
    )

/** Opens [url] in the square's WebView, showing its display form in the address field. */
internal fun open(
    focus: FocusManager,
    showHome: MutableState<Boolean>,
    address: MutableState<String>,
    webView: MutableState<WebView?>,
    url: String,
) {
    // showHome is cleared first, so the address-field focus handler and the menu logic treat the
    // screen as showing a page.
    showHome.value = false
    address.value = display(url)
    focus.clearFocus()
    // Before the AndroidView factory has run, webView is null and the load is skipped; the address
    // is still updated.
    webView.value?.loadUrl(url)
}

/**
 * Builds the toolbar, progress bar and WebView and shows the wallet prompt or error dialog when
 * one is pending. Back presses go back in WebView history when possible and otherwise pop the
 * navigation stack.
 */
@Composable
fun SquareScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Each state is kept both as its MutableState object and as a delegated variable: the object
    // is passed to open() and the WebView clients, and the delegate is what this composable reads.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    var webView by webViewState
    val showHomeState = remember { mutableStateOf(false) }
    val showHome by showHomeState
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val currentUrlState = remember { mutableStateOf<String?>(null) }
    val currentUrl by currentUrlState
    val canGoBackState = remember { mutableStateOf(false) }
    val canGoBack by canGoBackState
    // Load progress, compared below against 0.01 and 0.99 to decide whether the bar is drawn.
    val progressState = remember { mutableFloatStateOf(0f) }
    val progress by progressState
    var menu by remember { mutableStateOf(false) }
    // A non-null value shows the error dialog at the end of this composable; dismissing it resets
    // the value to null.
    var error by remember { mutableStateOf<String?>(null) }

    // Binds this screen's focus manager and state to the top-level open(); the five-argument call
    // inside resolves to that function, not to this one.
    fun open(url: String) { open(focus, showHomeState, addressState, webViewState, url) }

    fun submit(raw: String) {
        val query = raw.trim()
        // Blank input does nothing, not even clear focus.
        if (query.isEmpty()) return
        focus.clearFocus()
        // The lowercase copy is used only for the prefix and suffix checks; the original text is
        // what gets loaded, so path case is kept.
        val lower = query.lowercase()
        // tape: links resolve to their https form first.
        fromTapeScheme(query)?.let { open(it); return }
        // Full urls load as typed; other dotted hosts without .tape open over
        // https; anything else is resolved by Tapekit.
        when {
            lower.startsWith("https://") || lower.startsWith("http://") -> open(query)
            Regex("""^[^\s/]*[a-zA-Z][^\s/]*\.[a-zA-Z]{2,}(/.*)?$""").matches(query) && !lower.contains(TAPE_SUFFIX) ->
                open("https://$query")
            else -> scope.launch {
                TapekitHost.normalize(query, Language)
                    .onSuccess { (name, path) -> open(siteUrl(name, path)) }
                    .onFailure { error = it.message ?: it.toString() }
            }
        }
    }

    // Goes through open(), so showHome is cleared and the address field shows HOME_URL in display
    // form.
    fun goHome() = open(HOME_URL)

    // One wallet bridge per square.
    val context = LocalContext.current
    // Remembered without keys, so the same wallet, bound to this screen's coroutine scope,
    // survives recompositions.
    val wallet = remember { DappWallet(context, scope) }
    // Reassigned on every recomposition, so the wallet follows the current RalteNo.account.
    wallet.account = RalteNo.account
    // Shared with SquareWebViewClient, which is the only code here that receives it; being a state
    // map, its reads take part in recomposition.
    val verifiedUrls = remember { mutableStateMapOf<String, Boolean>() }
    // Verification result for the committed page: true, false, or null when not known.
    val committedVerifiedState = remember { mutableStateOf<Boolean?>(null) }
    val committedVerified by committedVerifiedState
    // The lambda is created once but reads currentUrl and committedVerified through their State
    // delegates, so each call sees current values; it answers only for the origin of the page on
    // screen and returns null for any other origin.
    wallet.verified = remember {
        { origin: String -> if (DappWallet.originOf(currentUrl) == origin) committedVerified else null }
    }
    // The wallet is remembered for this screen, so its prompts are cancelled once, when the screen
    // leaves composition.
    DisposableEffect(Unit) { WalletCancelOnDispose(wallet) }
    // Never true while showHome is set, so the .tape status item and the tape icons disappear
    // then.
    val onTape = !showHome && isTape(currentUrl)
    // Only an explicit true counts; null or false shows the info icon instead of the check.
    val pageVerified = onTape && committedVerified == true

    // System back first walks the WebView history and pops the navigation stack only when there is
    // none.
    BackHandler {
        if (canGoBack) webView?.goBack() else nav.pop()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(c.background),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The toolbar back arrow also pops when showHome is set, even if the WebView has history.
        // The home icon calls nav.pop() until it returns false, emptying the navigation stack.
        RalteNoToolbar(
            title = null,
            onBack = { if (!showHome && canGoBack) webView?.goBack() else nav.pop() },
            titleContent = {
                ToolbarIcon(Icons.Filled.Home, { while (nav.pop()) { } })
                Spacer(Modifier.width(4.dp))

                // Address field; the leading icon shows whether the page is a
                // verified .tape site.
                Row(
                    modifier = Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF2C2C2E)).padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Green check for a verified .tape page, info icon for an unverified .tape
                    // page, search icon for anything else.
                    Icon(
                        if (pageVerified) Icons.Filled.CheckCircle else if (onTape) Icons.Filled.Info else Icons.Filled.Search,
                        contentDescription = null, modifier = Modifier.size(18.dp),
                        tint = if (pageVerified) Color(0xFF00C754) else Color(0xFF8E8E93),
                    )
                    Spacer(Modifier.width(8.dp))
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is stacked under the text field in the Box and drawn
                        // only while the field is empty.
                        if (address.isEmpty()) {
                            Text(
                                stringResource(R.string.v2_browser_placeholder),
                                color = Color(0xFF8E8E93), fontSize = 15.sp, maxLines = 1,
                            )
                        }
                        // The field is editable text; nothing loads until the Go key calls submit.
                        BasicTextField(
                            value = address, onValueChange = { address = it },
                            modifier = Modifier.fillMaxWidth().onFocusChanged {
                                // editing hides the connected-wallet icon while typing. On losing
                                // focus, unsubmitted text is replaced by the current page's
                                // display form unless showHome is set.
                                editing = it.isFocused
                                if (!it.isFocused && !showHome) address = display(currentUrl)
                            },
                            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go,
                            ),
                            keyboardActions = KeyboardActions(onGo = { submit(address) }),
                            singleLine = true,
                            cursorBrush = SolidColor(Color.White),
                        )
                    }
                    // Shown while the page's origin is connected and the field
                    // isn't being edited.
                    if (!editing && wallet.isConnected(DappWallet.originOf(currentUrl))) {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            Icons.Filled.AccountCircle,
                            contentDescription = stringResource(R.string.v2_wallet_connected),
                            modifier = Modifier.size(16.dp), tint = Color(0xFF0A84FF),
                        )
                    }
                }
            },
            trailing = {
                // Single overflow menu: reload, .tape status, home,
                // network selection, disconnect, restore access.
                Box {
                    // The menu is open while `menu` is true; every item sets it back to false
                    // before acting.
                    ToolbarIcon(Icons.Filled.MoreVert, { menu = true })
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // On a .tape page the host is refreshed in Tapekit before the WebView
                        // reload; the item is disabled while showHome is set.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.v2_browser_reload)) },
                            onClick = {
                                menu = false
                                if (onTape) Uri.parse(currentUrl).host?.let { TapekitHost.refresh(it) }
                                webView?.reload()
                            },
                            leadingIcon = { Icon(Icons.Filled.Refresh, null) },
                            enabled = !showHome,
                        )
                        // The status page is an ordinary load of "/.tape/status" on the current
                        // host.
                        if (onTape) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.v2_browser_status)) },
                                onClick = {
                                    menu = false
                                    Uri.parse(currentUrl).host?.let { open("https://$it/.tape/status") }
                                },
                                leadingIcon = { Icon(Icons.Filled.Info, null) },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.v2_browser_home)) },
                            onClick = { menu = false; goHome() },
                            leadingIcon = { Icon(Icons.Filled.Home, null) },
                        )
                        HorizontalDivider()
                        // Null when there is no current url, in which case neither the wallet
                        // items nor the restore item is shown.
                        val origin = DappWallet.originOf(currentUrl)
                        if (origin != null && wallet.isConnected(origin)) {
                            // One item per chain, with a check mark on the chain the origin
                            // currently uses.
                            for (id in WalletChain.all) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.v2_wallet_network_menu, WalletChain.name(id))) },
                                    onClick = { menu = false; wallet.setChain(id, origin) },
                                    leadingIcon = {
                                        if (wallet.chainId(origin) == id) {
                                            Icon(Icons.Filled.CheckCircle, null, tint = Color(0xFF00C754))
                                        } else {
                                            // The 24 dp spacer matches the default Material icon
                                            // size, so unchecked rows line up with the checked
                                            // one.
                                            Spacer(Modifier.size(24.dp))
                                        }
                                    },
                                )
                            }
                            // Only offered while the origin is connected.
                            DropdownMenuItem(
                                text = { Text("Disconnect") },
                                onClick = { menu = false; wallet.disconnect(origin) },
                            )
                        }
                        // Shown while the origin is cooling down; lifts the cooldown.
                        if (origin != null && wallet.isCoolingDown(origin)) {
                            // Lifts the cooldown for the current origin only.
                            DropdownMenuItem(
                                text = { Text("Restore wallet access") },
                                onClick = { menu = false; wallet.clearCooldown(origin) },
                            )
                        }
                    }
                }
            },
        )
        // Load progress, full-width under the toolbar; shown only while a load
        // is in flight and showHome is not set.
        Box(modifier = Modifier.fillMaxWidth().height(2.dp)) {
            // The 2 dp Box keeps its height whether or not the bar is drawn, so the WebView does
            // not shift when loading starts or ends. The bar is hidden at 0 and once progress
            // passes 0.99.
            if (!showHome && progress >= 0.01f && progress <= 0.99f) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF00C754),
                )
            }
        }
        // Keeps the WebView drawn within its area.
        Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
            // The factory runs when the view is created: Tapekit is started before the WebView
            // exists, and onRelease destroys the WebView when it leaves composition.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    TapekitHost.start(ctx)
                    WebView(ctx).apply {
                        layoutParams = android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // JavaScript and DOM storage are turned on for pages.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Pages may start media without a user gesture.
                        settings.mediaPlaybackRequiresUserGesture = false
                        // No local file or content access for pages.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // The clients keep the address, history, verification and progress state;
                        // .tape requests are answered by the Tapekit kernel.
                        webViewClient = SquareWebViewClient(verifiedUrls, focus, showHomeState, addressState,
                            webViewState, wallet, currentUrlState, canGoBackState, committedVerifiedState, editingState)
                        // The chrome client writes load progress into progressState, which drives
                        // the bar above.
                        webChromeClient = SquareWebChromeClient(progressState, wallet)
                        // Downloads are refused and only logged.
                        setDownloadListener { url, _, _, _, _ ->
                            Logx.d("square download blocked $url")
                        }
                        // Touch state read by WalletPromptDialog before it arms
                        // its confirm button.
                        setOnTouchListener { _, e ->
                            wallet.lastTouch = SystemClock.uptimeMillis()
                            // Counts pointers still down after this event. ACTION_POINTER_UP still
                            // counts the lifting finger, hence the minus one: with two fingers
                            // down and one lifted, pointerCount is 2 and activePointers becomes 1.
                            when (e.actionMasked) {
                                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> wallet.activePointers = 0
                                MotionEvent.ACTION_POINTER_UP -> wallet.activePointers = e.pointerCount - 1
                                else -> wallet.activePointers = e.pointerCount
                            }
                            // Returning false leaves the touch to the WebView, so tracking does
                            // not block page input.
                            false
                        }
                        // Stored so open(), back handling and the reload item can reach the view.
                        webView = this
                        wallet.attach(this)
                        // Start on the home page.
                        address = display(HOME_URL)
                        // Loads directly instead of through open(), so focus and showHome are left
                        // as they are.
                        loadUrl(HOME_URL)
                    }
                },
                onRelease = { it.destroy() },
            )
        }
    }

    // Pending wallet prompt, if any.
    wallet.prompt?.let { req -> WalletPromptDialog(req, wallet) }

    // Shows the message from a failed Tapekit resolution; both the OK button and dismissal clear
    // it.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text(stringResource(android.R.string.ok)) } },
            text = { Text(message) },
        )
    }
}

/** Confirmation dialog for a prompt. The confirm button arms only once the
 *  prompt has been shown for a second, no pointer is down and the last touch
 *  is at least 800 ms old. */
@Composable
private fun WalletPromptDialog(req: DappWallet.Prompt, wallet: DappWallet) {
    // Keyed on req, so a new prompt restarts the one-second timer and resets the armed state.
    val shownAt = remember(req) { SystemClock.uptimeMillis() }
    // Prompts whose delay flag is false start armed and never run the polling loop.
    var armed by remember(req) { mutableStateOf(!req.delay) }
    // Polls every 150 ms until all three conditions hold. Example: shown at 0 ms and last touched
    // at 700 ms, it arms at the first poll at or after 1500 ms, when 1500 - 700 reaches 800. The
    // loop is cancelled if req changes or the dialog leaves composition.
    LaunchedEffect(req) {
        while (!armed) {
            delay(150L)
            val now = SystemClock.uptimeMillis()
            if (now - shownAt >= 1000L &&
                wallet.activePointers == 0 &&
                now - wallet.lastTouch >= 800L
            ) {
                armed = true
            }
        }
    }
    // Back press or a tap outside the dialog answers NO.
    Dialog(onDismissRequest = { wallet.answer(req, Answer.NO) }) {
        Surface(
            // Touches on the dialog feed the same touch state as the page. Any touch on the dialog
            // refreshes lastTouch, so tapping it pushes arming back at least 800 ms.
            modifier = Modifier.pointerInput(req) { trackWalletTouches(wallet) },
            shape = RoundedCornerShape(if (req.page) 8.dp else 24.dp),
            color = if (req.page) Color(0xFFF2F2F7) else AlertDialogDefaults.containerColor,
        ) {
            // When req.page is set, the dialog uses a light surface, smaller title, tighter
            // padding and a badge above the title.
            Column(modifier = Modifier.padding(if (req.page) 16.dp else 24.dp)) {
                if (req.page) {
                    Text(stringResource(R.string.v2_browser_page_badge), fontSize = 12.sp, color = Color.White,
                        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFF8E8E93)).padding(horizontal = 6.dp, vertical = 2.dp))
                    Spacer(Modifier.height(8.dp))
                }
                Text(
                    req.title, fontSize = if (req.page) 16.sp else 22.sp,
                    color = if (req.page) Color(0xFF3A3A3C) else AlertDialogDefaults.titleContentColor,
                )
                Spacer(Modifier.height(16.dp))
                // weight with fill = false lets a long message shrink and scroll so the buttons
                // stay on screen, while a short message takes only its own height.
                Text(
                    req.message,
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    color = if (req.page) Color(0xFF3A3A3C) else AlertDialogDefaults.textContentColor,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(20.dp))
                // The danger colour appears only once the button is armed; before that, the
                // disabled button keeps its default colour.
                val okColor = if (req.danger && armed) Color(0xFFFF453A) else Color.Unspecified
                Row(Modifier.align(Alignment.End)) {
                    // Renders nothing when req.cancel is null; dismissing the dialog is then the
                    // only way to answer NO.
                    val cancelButton: @Composable () -> Unit = {
                        req.cancel?.let { cancel ->
                            TextButton({ wallet.answer(req, Answer.NO) }) { Text(cancel) }
                        }
                    }
                    // Stays disabled until armed, so a tap already in progress when the prompt
                    // appears cannot confirm it.
                    val okButton: @Composable () -> Unit = {
                        TextButton({ wallet.answer(req, Answer.YES) }, enabled = armed) {
                            Text(req.ok, color = okColor)
                        }
                    }
                    // req.okFirst decides whether the confirm button comes before or after cancel.
                    if (req.okFirst) {
                        okButton()
                        cancelButton()
                    } else {
                        cancelButton()
                        okButton()
                    }
                }
            }
        }
    }
}
