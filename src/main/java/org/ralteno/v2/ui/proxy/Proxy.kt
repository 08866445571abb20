/*
 * Builds the Compose UI for proxy settings, backed by the core and the shared `RalteNo.proxy`
 * flow. Link helpers decide whether a tapped link is a proxy, and `ProxyLinkDialog` offers to add
 * it. Every change to the core (add, select, enable, remove) goes through `updateProxy`, which
 * writes the returned settings into `RalteNo.proxy`. `ProxyToolbarIcon` and `ProxyScreen` collect
 * that flow, so they recompose after each change. `ProxyScreen` keeps remembered state that
 * decides which of its add, share or delete dialogs is shown.
 */
package org.ralteno.v2.ui.proxy

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Connectivity
import org.ralteno.v2.core.ProxyInfo
import org.ralteno.v2.core.ProxyKind
import org.ralteno.v2.core.ProxySettings
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.qr.qrBitmap
import org.ralteno.v2.ui.settings.PrefSection
import org.ralteno.v2.ui.settings.SwitchRow
import org.ralteno.v2.ui.theme.Accent
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/** Parses a proxy link with the core, or null when the core rejects it. */
fun parseProxyLink(text: String): ProxyInfo? =
    runCatching { RalteNo.core.parseProxy(text) }.getOrNull()

/** A link is tappable when it parses as a proxy link. Non-http links and https://t.me/socks links are
 * checked in full, but any other http(s) link is left to the browser. */
fun isTappableProxyLink(url: String): Boolean {
    if (url.startsWith("http", ignoreCase = true) && !url.startsWith("https://t.me/socks", ignoreCase = true)) {
        return false
    }
    // A link that makes the core throw yields null from `parseProxyLink` and so is not tappable.
    return parseProxyLink(url) != null
}

/**
 * The `when` is an expression with no else branch, so it must cover every ProxyKind value; adding
 * a kind makes this fail to compile until it gets a label.
 */
private fun kindLabel(kind: ProxyKind): String = when (kind) {
    ProxyKind.Http -> "HTTP"
    ProxyKind.Https -> "HTTPS"
    ProxyKind.Socks5 -> "SOCKS5"
    ProxyKind.Shadowsocks -> "Shadowsocks"
}

/** Apply a proxy change, mirror the result into the flow, and toast errors. */
fun updateProxy(context: Context, action: String, block: () -> ProxySettings): Boolean =
    runCatching { block() }.onSuccess { settings ->
        RalteNo.proxy.value = settings
        // The flow is written only on success, so collectors never see half-applied settings; the
        // log records the resulting enabled flag and proxy count.
        Logx.i("proxy $action enabled=${settings.enabled} count=${settings.proxies.size}")
    }.onFailure { e ->
        Logx.w("proxy $action failed: ${e.message}")
        // The core's exact `invalid-proxy` message becomes the localized string. Any other message
        // is shown raw, falling back to the exception's toString when the message is null.
        val message = if (e.message == "invalid-proxy") context.getString(R.string.proxy_invalid) else (e.message ?: e.toString())
        toast(context, message)
    }.isSuccess

/** Toolbar control opening the Proxy screen: enabled icon when proxies are on,
 * disabled icon otherwise; hidden with no proxies. */
@Composable
fun ProxyToolbarIcon() {
    val nav = LocalNav.current
    val proxy by RalteNo.proxy.collectAsState()
    // With an empty proxy list nothing is drawn, so the toolbar loses the icon rather than showing
    // a disabled one.
    if (proxy.proxies.isEmpty()) return
    ToolbarIcon(if (proxy.enabled) R.drawable.ic_proxy_enabled_24 else R.drawable.ic_proxy_disabled_24, { nav.push(Screen.Proxy) })
}

/** Confirm-and-add dialog for a tapped proxy link. Web links keep the open-in-browser option beside
 * "Use Proxy". */
@Composable
fun ProxyLinkDialog(link: String, info: ProxyInfo, onDone: () -> Unit) {
    val context = LocalContext.current
    val web = link.startsWith("http://", true) || link.startsWith("https://", true)
    val open = if (web) stringResource(R.string.open) to {
        // Hands the original link to whatever activity handles ACTION_VIEW, then closes the
        // dialog.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        onDone()
    } else null
    RalteNoDialog(
        onDismiss = onDone,
        message = stringResource(R.string.proxy_use_proxy_confirm, info.host),
        confirm = stringResource(R.string.proxy_use_proxy) to {
            // The dialog closes whether or not the add succeeds; a failure is reported only by the
            // toast from `updateProxy`.
            updateProxy(context, "add from link") { RalteNo.core.addProxy(link) }
            onDone()
        },
        negative = stringResource(R.string.cancel) to onDone,
        neutral = open,
    )
}

/** Proxy settings: enable switch, the endpoints list (active marked, selectable, with connectivity),
 * per-endpoint share/delete, and adding a new one. */
@Composable
fun ProxyScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val proxy by RalteNo.proxy.collectAsState()
    // Live connectivity for the account; it feeds the status shown on the active row.
    val connectivity by coreQuery(null, proxy) { RalteNo.account?.connectivity() }
    // Only one of these three states is set by each tap, and each drives one dialog composed after
    // the main column.
    var adding by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf<ProxyInfo?>(null) }
    var deleting by remember { mutableStateOf<ProxyInfo?>(null) }

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(stringResource(R.string.proxy_settings), onBack = nav::pop)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The switch is disabled while the list is empty, because there is nothing to enable.
            SwitchRow(
                title = stringResource(R.string.proxy_use_proxy),
                checked = proxy.enabled,
                onCheckedChange = { on -> updateProxy(context, "enable=$on") { RalteNo.core.setProxyEnabled(on) } },
                enabled = proxy.proxies.isNotEmpty(),
            )
            if (proxy.proxies.isNotEmpty()) {
                PrefSection(stringResource(R.string.proxy_list_header))
                proxy.proxies.forEach { info ->
                    val active = proxy.enabled && info.url == proxy.active
                    // Null or any unlisted connectivity value gives a null status, so the row
                    // shows only its kind label.
                    val status = if (active) when (connectivity) {
                        Connectivity.Connected -> stringResource(R.string.connectivity_connected)
                        Connectivity.Connecting -> stringResource(R.string.connectivity_connecting)
                        Connectivity.NotConnected -> stringResource(R.string.connectivity_not_connected)
                        else -> null
                    } else null
                    // Tapping the already active row does nothing, so the core is not asked to
                    // reselect the current proxy.
                    ProxyRow(
                        info = info, active = active, status = status,
                        onSelect = { if (!active) updateProxy(context, "select") { RalteNo.core.selectProxy(info.url) } },
                        onShare = { sharing = info },
                        onDelete = { deleting = info },
                    )
                }
            }
            // One-pixel-high divider separating the list from the add action.
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
            // The add action is plain clickable text that sets `adding`, which opens
            // AddProxyDialog below.
            Text(
                stringResource(R.string.proxy_add),
                color = Accent,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().clickable { adding = true }.padding(horizontal = 16.dp, vertical = 17.dp),
            )
        }
    }

    if (adding) AddProxyDialog { adding = false }
    sharing?.let { info -> ShareProxyDialog(info) { sharing = null } }
    deleting?.let { info ->
        RalteNoDialog(
            onDismiss = { deleting = null },
            title = stringResource(R.string.proxy_delete),
            message = stringResource(R.string.proxy_delete_explain, info.host),
            confirm = stringResource(R.string.delete) to {
                // The delete dialog is cleared after the remove call even if it failed; the toast
                // carries the error.
                updateProxy(context, "remove") { RalteNo.core.removeProxy(info.url) }
                deleting = null
            },
            negative = stringResource(R.string.cancel) to { deleting = null },
            confirmColor = FailedRed,
        )
    }
}

@Composable
private fun ProxyRow(
    info: ProxyInfo,
    active: Boolean,
    status: String?,
    onSelect: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = LocalRalteNoColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 24dp box keeps host text in the same column whether or not the check icon is
        // drawn.
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            if (active) Image(painterResource(R.drawable.ic_check_circle), null, Modifier.size(22.dp), colorFilter = ColorFilter.tint(Accent))
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(info.host, color = c.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The kind label and status are joined, for example "SOCKS5 · Connected"; a null
            // status is dropped by `listOfNotNull`, leaving just "SOCKS5".
            Text(listOfNotNull(kindLabel(info.kind), status).joinToString(" · "), color = c.preview, fontSize = 14.sp, maxLines = 1)
        }
        RowIcon(R.drawable.ic_share_white_24dp, c.hint, onShare)
        RowIcon(R.drawable.ic_delete_white_24dp, c.hint, onDelete)
    }
}

@Composable
private fun RowIcon(res: Int, tint: Color, onClick: () -> Unit) {
    // The 48dp circle is clipped before `clickable`, so the touch ripple is round and the 22dp
    // icon sits centred in a larger tap target.
    Box(Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Image(painterResource(res), null, Modifier.size(22.dp), colorFilter = ColorFilter.tint(tint))
    }
}

@Composable
private fun AddProxyDialog(onDone: () -> Unit) {
    val context = LocalContext.current
    // Holds the typed link; it starts empty each time the dialog enters composition.
    var link by remember { mutableStateOf("") }
    RalteNoDialog(
        onDismiss = onDone,
        title = stringResource(R.string.proxy_add),
        message = stringResource(R.string.proxy_add_explain),
        confirm = stringResource(R.string.proxy_use_proxy) to {
            // The dialog closes only when `updateProxy` reports success; on failure it stays open
            // with the text kept, so the user can correct it.
            if (updateProxy(context, "add") { RalteNo.core.addProxy(link) }) onDone()
        },
        negative = stringResource(R.string.cancel) to onDone,
    ) {
        UnderlineField(
            link,
            { link = it.trim() },
            stringResource(R.string.proxy_add_url_hint),
            Modifier.padding(horizontal = 24.dp).padding(bottom = 8.dp),
        )
    }
}

@Composable
private fun ShareProxyDialog(info: ProxyInfo, onDone: () -> Unit) {
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // The QR bitmap is remembered per url, so it is regenerated only when a different proxy is
    // shared, not on every recomposition.
    val qr = remember(info.url) { qrBitmap(info.url).asImageBitmap() }
    RalteNoDialog(
        onDismiss = onDone,
        title = info.host,
        confirm = stringResource(R.string.proxy_share_link) to {
            // Sends the proxy url as plain text through the system chooser, then closes the
            // dialog.
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, info.url),
                    null,
                )
            )
            onDone()
        },
        negative = stringResource(R.string.ok) to onDone,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The white box with 12dp padding keeps a light margin around the code whatever the
            // theme's dialog colours are.
            Box(Modifier.background(Color.White).padding(12.dp)) {
                Image(qr, null, Modifier.size(220.dp))
            }
            Text(
                stringResource(R.string.proxy_share_explain),
                color = c.dialogText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}
