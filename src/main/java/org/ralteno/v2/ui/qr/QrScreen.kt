/*
 * Compose UI that either shows the account's invite as a QR code or runs a camera scanner, with a
 * toolbar tab row switching between the two. Codes from the camera, the clipboard or a picked
 * image all land in one `scanned` state, and ScanResult consumes it. Clearing `scanned` hands
 * control back to the scanner. The invite link is read through coreQuery and stays "" until it
 * arrives, so InviteCard draws no QR image until then. Withdrawing the invite bumps a counter that
 * coreQuery also receives, so the link is read again; the dialogs and InviteCard take plain values
 * and callbacks.
 */
package org.ralteno.v2.ui.qr

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.common.readClipboard
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * The QR screen: either your own invite QR code ([InviteCard]) or the camera scanner.
 * The overflow menu pastes a code from the clipboard, loads one from an image, or
 * withdraws your QR code.
 */
@Composable fun QrScreen() {
  val nav = LocalNav.current
  val c = LocalRalteNoColors.current
  val ctx = LocalContext.current
  // With no account the composable returns before any state or UI is set up, so nothing is drawn.
  val account = RalteNo.account ?: return

  // 0 = your QR code, 1 = camera.
  var tab by rememberSaveable { mutableIntStateOf(0) }
  // Null means no code is waiting. Any non-null value shows ScanResult and stops the scanner.
  var scanned by remember { mutableStateOf<String?>(null) }
  var showLink by remember { mutableStateOf(false) }
  var confirmReset by remember { mutableStateOf(false) }
  // Counts withdrawals and starts at 0. It changes only after resetInvite, as the value passed
  // alongside the link query.
  var resets by remember { mutableIntStateOf(0) }

  // The initial value is taken directly from account.info(), so a name and avatar exist on the first
  // frame.
  val info by coreQuery(account.info()) { account.info() }
  // The "" initial value reaches InviteCard as an empty link, which it treats as "no QR yet".
  val link by coreQuery("", resets) { account.inviteLink() }

  // The picker gives a null uri when the user backs out, and that case is ignored without a toast.
  val pick = rememberLauncherForActivityResult(
    ActivityResultContracts.PickVisualMedia()
  ) { uri ->
    if (uri != null) {
      // A null result from decodeImage counts as a failed read and shows the same message as a
      // failed scan.
      val text = decodeImage(ctx, uri)
      if (text == null) toast(ctx, ctx.getString(R.string.qrscan_failed)) else scanned = text
    }
  }

  Column(Modifier.fillMaxSize().background(c.background)) {
    RalteNoToolbar(
      title = stringResource(R.string.menu_new_contact),
      onBack = { nav.pop() },
      trailing = {
        OverflowMenu(listOf(
          MenuItem(stringResource(R.string.paste_from_clipboard)) {
            // A null, empty or whitespace-only clipboard counts as a failure. Otherwise
            // surrounding whitespace is trimmed before the text is handed on as a code.
            val text = ctx.readClipboard()
            if (text.isNullOrBlank()) toast(ctx, ctx.getString(R.string.qrscan_failed))
            else scanned = text.trim()
          },
          MenuItem(stringResource(R.string.load_qr_code_as_image)) {
            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
          },
          MenuItem(stringResource(R.string.withdraw_qr_code)) { confirmReset = true },
        ))
      },
    )

    // Segmented header: QR code | SCAN  (Toolbar colour, 3 dp white selection line).
    Row(Modifier.fillMaxWidth().background(c.toolbar).height(48.dp)) {
      // The list index doubles as the tab value, so the order here must match the 0/1 check below.
      listOf(R.string.qrshow_title, R.string.qrscan_title).forEachIndexed { i, label ->
        Column(
          modifier = Modifier.weight(1f).height(48.dp).clickable { tab = i },
        ) {
          Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
              stringResource(label).uppercase(),
              color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
          }
          // The 3 dp strip is always laid out, and only its colour changes, so both labels keep
          // the same height whichever tab is chosen.
          Box(
            Modifier.fillMaxWidth().height(3.dp)
              .background(if (tab == i) Color.White else Color.Transparent),
          )
        }
      }
    }

    Box(Modifier.weight(1f).fillMaxWidth()) {
      if (tab == 0) {
        InviteCard(
          name = info.name,
          avatar = info.avatarPath,
          link = link,
          hint = stringResource(R.string.qrshow_join_contact_hint, info.name),
          onLink = { showLink = true },
          onScan = { tab = 1 },
        )
      } else {
        // `running` is false while a result is pending. ScanResult's dismiss sets `scanned` back
        // to null and so turns it true again.
        QrScanner(running = scanned == null) { scanned = it }
      }
    }
  }

  // A scanned, pasted or loaded code is handed to ScanResult.
  scanned?.let { text -> ScanResult(text) { scanned = null } }

  // The dialog gets whatever link is current, which is "" if the query has not returned yet.
  if (showLink) LinkDialog(link, stringResource(R.string.share_invite_link_explain)) { showLink = false }

  if (confirmReset) {
    // Withdraw QR code: resets the invite and reloads the link.
    WithdrawDialog(stringResource(R.string.withdraw_verifycontact_explain), { confirmReset = false }) {
      // The invite is reset first, and only then is the counter bumped so the link is read again;
      // the other order could fetch the old link.
      account.resetInvite()
      resets += 1
      Logx.i("invite reset")
    }
  }
}

/** The invite [link] with [message], to share or copy. */
@Composable
fun LinkDialog(link: String, message: String?, onDismiss: () -> Unit) {
  val ctx = LocalContext.current
  RalteNoDialog(
    onDismiss = onDismiss,
    content = { LinkBox(link) },
    message = message,
    confirm = stringResource(R.string.cancel) to onDismiss,
    negative = stringResource(R.string.menu_share) to {
      // Closes the dialog before the system share chooser opens. The chooser gets no title.
      onDismiss()
      val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, link)
      ctx.startActivity(Intent.createChooser(share, null))
    },
    neutral = stringResource(R.string.menu_copy_to_clipboard) to {
      // Copy, confirm with a toast, then close, so the toast shows even though the dialog goes
      // away.
      copyToClipboard(ctx, link)
      toast(ctx, ctx.getString(R.string.copied_to_clipboard))
      onDismiss()
    },
  )
}

/** Asks before withdrawing an invite: [message] explains it, [onReset] makes the new one. */
@Composable
fun WithdrawDialog(message: String, onDismiss: () -> Unit, onReset: () -> Unit) {
  RalteNoDialog(
    onDismiss = onDismiss,
    message = message,
    confirm = stringResource(R.string.cancel) to onDismiss,
    negative = stringResource(R.string.reset) to {
      // Closes the dialog before running onReset. In QrScreen that clears confirmReset ahead of
      // the invite reset.
      onDismiss()
      onReset()
    },
  )
}

/**
 * Shows the link as plain text in a rounded box. The first two paddings form the outer margin, the
 * background comes next, and the last padding is the inner gap between box edge and text.
 */
@Composable
fun LinkBox(link: String) {
  val c = LocalRalteNoColors.current
  Text(
    link,
    Modifier.padding(horizontal = 24.dp).padding(bottom = 16.dp).fillMaxWidth()
      .background(c.linkBox, RoundedCornerShape(12.dp)).padding(16.dp),
    color = c.dialogText, fontSize = 16.sp,
  )
}

/**
 * Your invite QR code with your avatar and a hint on the wallpaper, followed by
 * "Link" and (optionally) "Scan" buttons.
 */
@Composable
fun InviteCard(name: String, avatar: String?, link: String, hint: String,
               onLink: () -> Unit, onScan: (() -> Unit)?) {
  val c = LocalRalteNoColors.current
  // Keyed on link, so the bitmap is built again only when the link changes. FilterQuality.None
  // keeps the QR modules hard-edged when the bitmap is scaled up to 241 dp.
  val qr = remember(link) {
    if (link.isEmpty()) null
    else BitmapPainter(qrBitmap(link).asImageBitmap(), filterQuality = FilterQuality.None)
  }
  Box(Modifier.fillMaxSize()) {
    Image(
      painterResource(c.wallpaper), null,
      Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
    )
    Column(
      modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Spacer(Modifier.height(31.dp))

      Column(
        Modifier.width(308.dp).clip(RoundedCornerShape(20.dp))
          .background(c.qrCard)
          .border(BorderStroke(1.dp, c.qrCardBorder), RoundedCornerShape(20.dp))
          .padding(top = 44.dp, bottom = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The 241 dp box is kept even while qr is null, so the avatar and hint do not jump when
        // the link arrives.
        Box(Modifier.size(241.dp), contentAlignment = Alignment.Center) {
          qr?.let { Image(it, null, Modifier.size(241.dp)) }
        }
        // the avatar sits on a card-coloured disc
        Box(
          Modifier.size(66.dp).clip(CircleShape).background(c.qrCard),
          contentAlignment = Alignment.Center,
        ) { Avatar(name, avatar, 57.dp) }
        Spacer(Modifier.height(8.dp))
        Text(
          hint, Modifier.padding(horizontal = 16.dp),
          color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
        )
      }
      Spacer(Modifier.height(32.dp))
      Row {
        PillButton(R.drawable.ic_link_24, stringResource(R.string.link), onLink)
        // Passing null for onScan drops both the Scan button and the spacer before it, leaving
        // only the Link button.
        if (onScan != null) {
          Spacer(Modifier.width(16.dp))
          PillButton(R.drawable.ic_qr_code_scanner_24, stringResource(R.string.scan), onScan)
        }
      }
      Spacer(Modifier.height(32.dp))
    }
  }
}

/**
 * A rounded button with a white-tinted icon and an upper-cased label. `clickable` sits before the
 * horizontal padding, so the padded edges of the pill also take taps, and the clip comes first so
 * the background follows the rounded corners.
 */
@Composable
private fun PillButton(icon: Int, label: String, onClick: () -> Unit) {
  val c = LocalRalteNoColors.current
  Row(
    Modifier.height(46.dp)
      .clip(RoundedCornerShape(8.dp))
      .background(c.pillButton)
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Image(
      painterResource(icon), null,
      Modifier.size(22.dp), colorFilter = ColorFilter.tint(Color.White),
    )
    Spacer(Modifier.width(8.dp))
    Text(
      label.uppercase(),
      color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
    )
  }
}
