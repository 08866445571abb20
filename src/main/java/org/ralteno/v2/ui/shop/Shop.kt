/*
 * Runs the sell flow in two steps. ShopEntry loads the account's shop info and either goes
 * straight to the shop webapp or offers to open the shop first; after a paid open it polls until
 * the shop reports ready. ShopScreen shows that webapp in a WebView under a toolbar and progress
 * bar. It also registers a web message listener that hands each request to shopHandle, which
 * checks the origin, parses the JSON, dispatches publish, remove or share, and answers through
 * shopReply. Files picked in the page's chooser go through copyPicks before being returned.
 * Compose states such as title, loading and webView are shared between the screen and the clients
 * and handlers it creates.
 */
package org.ralteno.v2.ui.shop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.ralteno.v2.BuildConfig
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Product
import org.ralteno.v2.core.ProductInput
import org.ralteno.v2.core.ShopInfo
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.wallet.fmtAmount

internal const val RPC_RETRIES = 4

/** Sell entry: offers to open the shop if it is not ready, then shows the shop webapp (app url) in a WebView. */
@Composable
fun ShopEntry(onDone: () -> Unit) {
    val nav = LocalNav.current
    val context = LocalContext.current
    // With no account the composable shows nothing and never calls onDone.
    val account = RalteNo.account ?: return
    val scope = rememberCoroutineScope()

    // info stays null until a not-ready shop's info arrives, and that null shows the one-moment
    // dialog.
    val info = remember { mutableStateOf<ShopInfo?>(null) }
    val opening = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs once per entry. A ready shop with an app url skips every dialog and navigates at once.
    LaunchedEffect(Unit) {
        runCatching { account.shopInfo() }
            .onSuccess { result ->
                Logx.i("shop info ready=${result.ready}")
                if (result.ready && result.appUrl != null) {
                    openShop(onDone, nav, result.appUrl)
                } else {
                    info.value = result
                }
            }
            .onFailure {
                Logx.w("shop info failed", it)
                error.value = it.message
            }
    }

    val shopInfo = info.value
    val err = error.value
    // Branch order sets priority. An error beats the opening progress, which beats loading, so a
    // failed open shows its error even though opening was set just before.
    when {
        err != null -> RalteNoDialog(
            onDismiss = onDone,
            title = stringResource(R.string.error),
            message = err,
            confirm = stringResource(R.string.ok) to onDone,
        )
        opening.value -> ProgressDialog(stringResource(R.string.shop_opening))
        shopInfo == null -> ProgressDialog(
            message = stringResource(R.string.one_moment),
            onDismiss = onDone,
        )
        else -> RalteNoDialog(
            onDismiss = onDone,
            title = stringResource(R.string.shop_open_title),
            message = stringResource(
                R.string.shop_open_message,
                fmtAmount(shopInfo.openCost, 8),
                shopInfo.address,
                fmtAmount(shopInfo.balance, 8),
            ),
            confirm = stringResource(R.string.shop_open_button) to {
                // Amounts arrive as strings. If either one fails to parse, the balance counts as
                // insufficient and only a toast is shown. Example: balance "0.5" and cost "1"
                // gives 0.5 < 1, so the user gets the toast.
                val balance = shopInfo.balance.toBigDecimalOrNull()
                val openCost = shopInfo.openCost.toBigDecimalOrNull()
                if (balance != null && openCost != null && balance >= openCost) {
                    opening.value = true
                    Logx.i("shop opening")
                    scope.launch {
                        runCatching { account.shopOpen() }
                            .onSuccess { outcome ->
                                Logx.i("shop opened ready=${outcome.ready}")
                                // Wait for the new shop to index, then open the webapp directly.
                                repeat(30) {
                                    delay(1000)
                                    // A failed poll counts as not ready yet.
                                    val polled = runCatching { account.shopInfo() }.getOrNull()
                                    if (polled != null && polled.ready && polled.appUrl != null) {
                                        opening.value = false
                                        openShop(onDone, nav, polled.appUrl)
                                        // Leaving the coroutine here keeps the timeout branch
                                        // below from also running.
                                        return@launch
                                    }
                                }
                                opening.value = false
                                toast(context, context.getString(R.string.shop_opening))
                                onDone()
                            }
                            .onFailure {
                                opening.value = false
                                Logx.w("shop open failed", it)
                                error.value = it.message
                            }
                    }
                } else {
                    toast(context, context.getString(R.string.shop_insufficient_balance))
                }
            },
            stringResource(R.string.cancel) to onDone,
            stringResource(R.string.shop_copy_address) to {
                copyToClipboard(context, shopInfo.address)
                toast(context, context.getString(R.string.copied_to_clipboard))
            },
        )
    }
}

/**
 * Dismisses the entry dialog before pushing the shop screen for the given url.
 */
private fun openShop(onDone: () -> Unit, nav: Navigator, url: String) {
    Logx.i("shop open web view")
    onDone()
    nav.push(Screen.Shop(url))
}

/** RPC fail page, recognised by its html title. */
internal fun isRpcFailPage(title: String?): Boolean =
    title != null && (title.contains("节点不足") || title.contains("Not enough nodes"))

/**
 * Copy chooser picks into this app's cache and hand them out as FileProvider uris.
 * Stale picks (>1h) are swept on each call; picks that fail to copy are dropped.
 */
internal fun copyPicks(context: Context, picked: Array<Uri>): Array<Uri> {
    val dir = File(context.cacheDir, "outgoing/shop").apply { mkdirs() }
    // Sweeps files older than 3,600,000 ms, which is one hour. If listFiles returns null, the
    // sweep is skipped.
    dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 3_600_000 }
        ?.forEach { it.delete() }
    // One timestamp per batch plus the index keeps names unique within a call, for example
    // pick-<stamp>-0.png and pick-<stamp>-1.jpg.
    val stamp = System.currentTimeMillis()
    return picked.mapIndexedNotNull { idx, uri ->
        runCatching {
            val mime = context.contentResolver.getType(uri).orEmpty()
            // A missing or unknown mime type falls back to the jpg extension.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
            val file = File(dir, "pick-$stamp-$idx.$ext")
            // A null stream throws inside runCatching, so only that pick is dropped and the rest
            // of the batch still copies.
            context.contentResolver.openInputStream(uri)!!.use { src ->
                file.outputStream().use { src.copyTo(it) }
            }
            // The authority is the package name plus ".files". A FileProvider with that authority
            // and a path covering the cache dir must be declared for this call to succeed.
            FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        }.onFailure { Logx.w("shop pick copy failed", it) }.getOrNull()
    }.toTypedArray()
}

private fun shopHosts(url: String): Set<String> {
    val host = Uri.parse(url).host ?: return emptySet()
    return setOf(host, host.replace("-open.", ".")) // also accept the host without "-open."
}

/**
 * Builds the JSON shape returned to the page as the result of a publish.
 */
private fun json(product: Product): JSONObject =
    JSONObject()
        .put("id", product.id)
        .put("description", product.description)
        .put("originalPrice", product.originalPrice)
        .put("discountPrice", product.discountPrice)
        .put("images", JSONArray(product.images))
        .put("createdAt", product.createdAt)

/**
 * Shop app host. The webapp posts JSON requests to the RalteNoShopAndroid web message
 * listener; we answer by evaluating window.raltenoShopReply(id, result, error).
 * Requests are honoured only from the shop hosts over https and from the main frame.
 */
@Composable
fun ShopScreen(url: String) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val account = RalteNo.account ?: return
    val scope = rememberCoroutineScope()
    // The message listener is created once in the factory, so it reads the scope through this
    // state to always get the latest one.
    val currentScope = rememberUpdatedState(scope)
    // The listener's allowed origins and shopHandle's own host check both use this set, which is
    // recomputed only when the url changes.
    val hosts = remember(url) { shopHosts(url) }
    val sell = stringResource(R.string.sell)
    // The title starts as the localized sell string; the WebView clients then update it.
    val title = remember { mutableStateOf(sell) }
    val loading = remember { mutableStateOf(true) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Holds the WebView's pending file-chooser callback until the chooser activity returns.
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>?>?>(null) }
    val rpcRetries = remember { mutableIntStateOf(0) }
    val chooser = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val picked: Array<Uri>? = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // Multi-select results arrive in clipData; otherwise the single result is read with
            // parseResult.
            data?.clipData?.takeIf { it.itemCount > 0 }?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            } ?: WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        } else {
            null
        }
        Logx.i("shop file chooser picked ${picked?.size ?: 0}")
        val callback = fileCallback.value
        // Cleared before delivery so that onRelease does not answer the same callback again with
        // null.
        fileCallback.value = null
        // Cancelled or empty picks are passed straight through (null on cancel), without any
        // copying.
        if (picked.isNullOrEmpty() || callback == null) {
            callback?.onReceiveValue(picked)
        } else {
            // Copy on Dispatchers.IO, deliver on Main (onReceiveValue stays Main).
            scope.launch {
                val copied = withContext(Dispatchers.IO) { copyPicks(context, picked) }
                callback.onReceiveValue(copied)
            }
        }
    }

    BackHandler {
        val wv = webView.value
        // Back first walks the web history and leaves the screen only when there is none.
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            nav.pop()
        }
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(title = title.value, onBack = nav::pop)
        if (loading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = c.dialogAccent)
        }
        AndroidView(
            modifier = Modifier.fillMaxSize().clipToBounds(),
            factory = { ctx ->
                WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                        val allowedOrigins = hosts.map { "https://$it" }.toSet()
                        // The page reaches this listener as the JS object RalteNoShopAndroid.
                        WebViewCompat.addWebMessageListener(this, "RalteNoShopAndroid", allowedOrigins) { _, message, origin, isMainFrame, _ ->
                            val raw = message.data ?: return@addWebMessageListener
                            shopHandle(hosts, context, currentScope, account, webView, origin, isMainFrame, raw)
                        }
                    } else {
                        // Without this feature the page still loads, but bridge requests are never
                        // received or answered.
                        Logx.w("shop bridge unavailable: no web message listener")
                    }
                    webViewClient = ShopWebViewClient(hosts, context, loading, title, rpcRetries)
                    webChromeClient = ShopWebChromeClient(title, fileCallback, chooser)
                    Logx.i("shop load")
                    loadUrl(url)
                    // Stored so that the BackHandler and shopReply can reach the WebView.
                    webView.value = this
                }
            },
            onRelease = { wv ->
                fileCallback.value?.onReceiveValue(null) // cancel a pending pick
                wv.destroy()
            },
        )
    }
}

/** One idiom for every shop-bridge reply (String id = string literal, else raw). `result` is raw JSON. */
private fun shopReply(webView: MutableState<WebView?>, id: Any?, result: Any?, error: String?) {
    // If the WebView is gone, the reply is silently dropped.
    val wv = webView.value ?: return
    // Example: id "a1" becomes "\"a1\"", id 7 becomes 7, and null becomes null.
    val idJS = when (id) {
        is String -> JSONObject.quote(id)
        else -> id?.toString() ?: "null"
    }
    val errorJS = error?.let { JSONObject.quote(it) } ?: "null"
    // The guard skips the call when the page defines no raltenoShopReply. result is spliced in
    // raw, so it must already be JSON text, such as a JSONObject's toString.
    wv.evaluateJavascript("window.raltenoShopReply && window.raltenoShopReply($idJS, ${result ?: "null"}, $errorJS)", null)
}

/** Bridge message handler: origin gate -> parse -> dispatch; publish/remove run async on the current scope. */
private fun shopHandle(
    hosts: Set<String>,
    context: Context,
    scope: State<CoroutineScope>,
    account: RalteNoAccount,
    webView: MutableState<WebView?>,
    origin: Uri,
    isMainFrame: Boolean,
    raw: String,
) {
    // An extension lambda on the message id, so each branch can write messageId.reply(result,
    // error).
    val reply: Any?.(Any?, String?) -> Unit = { result, error -> shopReply(webView, this, result, error) }
    val originHost = origin.host
    // Only main-frame https requests from a listed host get through; everything else is logged and
    // dropped.
    if (!isMainFrame || origin.scheme != "https" || originHost == null || originHost !in hosts) {
        Logx.w("shop bridge ignored from ${origin.host} main=$isMainFrame")
        return
    }
    // Malformed JSON is logged and dropped with no reply, since no id can be read.
    val request = runCatching { JSONObject(raw) }.getOrNull()
        ?: run { Logx.w("shop bridge bad request"); return }
    // opt keeps the id's JSON type, so a string id is quoted in the reply and a number is not.
    val messageId = request.opt("id")
    val method = request.optString("method")
    Logx.i("shop bridge $method")
    // An unknown method is only logged and gets no reply.
    when (method) {
        "publish" -> {
            val params = request.optJSONObject("params") ?: JSONObject()
            scope.value.launch {
                val imagesJSON = params.optJSONArray("images")
                val images = imagesJSON?.let { json -> List(json.length()) { json.getString(it) } }.orEmpty()
                val product = ProductInput(
                    description = params.optString("description"),
                    originalPrice = params.optLong("originalPrice"),
                    discountPrice = params.optLong("discountPrice"),
                    images = images,
                )
                runCatching { account.shopPublish(product) }
                    .onSuccess { product -> messageId.reply(json(product), null) }
                    .onFailure {
                        Logx.w("shop publish failed", it)
                        messageId.reply(null, it.message ?: context.getString(R.string.error))
                    }
            }
        }
        "remove" -> {
            // Missing params or a missing id both reach shopRemove as an empty string.
            val productId = request.optJSONObject("params")?.optString("id").orEmpty()
            scope.value.launch {
                runCatching { account.shopRemove(productId) }
                    .onSuccess { messageId.reply(null, null) }
                    .onFailure {
                        Logx.w("shop remove failed", it)
                        messageId.reply(null, it.message ?: context.getString(R.string.error))
                    }
            }
        }
        "share" -> {
            val params = request.optJSONObject("params") ?: JSONObject()
            // Blank parts are skipped. Example: text "Hi" with an empty url gives "Hi"; with both
            // set, the result is "Hi\n" followed by the url.
            val text = listOf(params.optString("text"), params.optString("url"))
                .filter { it.isNotBlank() }.joinToString("\n")
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
            // The success reply is sent as soon as the chooser starts, not after the user actually
            // shares.
            messageId.reply(null, null)
        }
        else -> Logx.w("shop bridge unknown method $method")
    }
}
