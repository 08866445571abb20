/*
 * Supplies the app's top-level Compose content as lambdas that are built once and kept in an
 * object. themedRoot collects RalteNo.theme, turns the mode into a dark flag with isDark, and
 * wraps rootContent, which draws Root, in RalteNoTheme. screenContent is the single dispatch from
 * a Screen value to the composable that shows it. It copies any ids, reply target, clone source or
 * URL that the value carries into that composable's parameters. A new Screen variant is only shown
 * once it has a branch here.
 */
package org.ralteno.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.chat.ChatScreen
import org.ralteno.v2.ui.chatlist.ArchiveScreen
import org.ralteno.v2.ui.chatlist.ChatListScreen
import org.ralteno.v2.ui.chatlist.ForwardScreen
import org.ralteno.v2.ui.chatlist.ShareContactScreen
import org.ralteno.v2.ui.chatlist.ShareScreen
import org.ralteno.v2.ui.contacts.ContactsScreen
import org.ralteno.v2.ui.group.GroupQrScreen
import org.ralteno.v2.ui.group.NewGroupScreen
import org.ralteno.v2.ui.onboarding.CreateProfileScreen
import org.ralteno.v2.ui.onboarding.ImportProfileScreen
import org.ralteno.v2.ui.onboarding.WelcomeScreen
import org.ralteno.v2.ui.packets.RedPacketClaimScreen
import org.ralteno.v2.ui.packets.RedPacketDetailScreen
import org.ralteno.v2.ui.packets.SendRedPacketScreen
import org.ralteno.v2.ui.packets.SendTransferScreen
import org.ralteno.v2.ui.packets.TransferInfoScreen
import org.ralteno.v2.ui.profile.AllMediaScreen
import org.ralteno.v2.ui.profile.ChatProfileScreen
import org.ralteno.v2.ui.proxy.ProxyScreen
import org.ralteno.v2.ui.qr.QrScreen
import org.ralteno.v2.ui.settings.AppearanceScreen
import org.ralteno.v2.ui.settings.BlockedContactsScreen
import org.ralteno.v2.ui.settings.ChatsSettingsScreen
import org.ralteno.v2.ui.settings.ConnectivityScreen
import org.ralteno.v2.ui.settings.LogScreen
import org.ralteno.v2.ui.settings.NotificationSettingsScreen
import org.ralteno.v2.ui.settings.ProfileScreen
import org.ralteno.v2.ui.settings.SettingsScreen
import org.ralteno.v2.ui.settings.WallpaperScreen
import org.ralteno.v2.ui.shop.ShopScreen
import org.ralteno.v2.ui.square.SquareScreen
import org.ralteno.v2.ui.theme.RalteNoTheme
import org.ralteno.v2.ui.theme.isDark
import org.ralteno.v2.ui.wallet.ReceiveScreen
import org.ralteno.v2.ui.wallet.WithdrawScreen

/**
 * Shared composable lambdas used by [MainActivity]: the themed root content
 * and the mapping from each [Screen] to the composable that shows it.
 */
object ComposableSingletonsMainActivity {

    /**
     * Kept as one val so that each recomposition of themedRoot passes RalteNoTheme the same lambda
     * instance instead of allocating a new one.
     */
    internal val rootContent: @Composable () -> Unit = { Root() }

    /**
     * Reading the theme flow through collectAsState makes this recompose, switching light or dark,
     * whenever RalteNo.theme emits a new mode.
     */
    internal val themedRoot: @Composable () -> Unit = {
        val mode = RalteNo.theme.collectAsState().value
        RalteNoTheme(isDark(mode), rootContent)
    }

    /**
     * Variants without data are matched by equality. Variants that carry data are matched with is,
     * which smart-casts screen so their fields, such as screen.id, can be read in the branch.
     */
    internal val screenContent: @Composable (Screen) -> Unit = { screen ->
        when (screen) {
            Screen.Welcome -> WelcomeScreen()
            // AddProfile reuses WelcomeScreen and differs from Welcome only by the true passed as
            // its first argument.
            Screen.AddProfile -> WelcomeScreen(true)
            Screen.CreateProfile -> CreateProfileScreen()
            Screen.ImportProfile -> ImportProfileScreen()
            Screen.ChatList -> ChatListScreen()
            is Screen.Chat -> ChatScreen(screen.id, screen.replyTo)
            Screen.Contacts -> ContactsScreen()
            Screen.Qr -> QrScreen()
            Screen.Square -> SquareScreen()
            // Settings and the sub-screens after it, through Archive, each map one to one onto a
            // composable that takes no arguments.
            Screen.Settings -> SettingsScreen()
            Screen.Profile -> ProfileScreen()
            Screen.Appearance -> AppearanceScreen()
            Screen.ChatsSettings -> ChatsSettingsScreen()
            Screen.Blocked -> BlockedContactsScreen()
            Screen.Archive -> ArchiveScreen()
            is Screen.Forward -> ForwardScreen(screen.msgIds)
            is Screen.ShareContact -> ShareContactScreen(screen.contactId)
            is Screen.ChatProfile -> ChatProfileScreen(screen.chatId)
            // AllMedia, unlike the ChatProfile branch just above, passes no chat id to its
            // composable.
            Screen.AllMedia -> AllMediaScreen()
            is Screen.NewGroup -> NewGroupScreen(screen.editChatId, screen.cloneFrom)
            is Screen.GroupQr -> GroupQrScreen(screen.chatId)
            Screen.NotificationSettings -> NotificationSettingsScreen()
            Screen.Wallpaper -> WallpaperScreen()
            // Connectivity, Proxy and Log take no arguments. Only the Share branch further down
            // hands over the whole Screen value instead of its fields.
            Screen.Connectivity -> ConnectivityScreen()
            Screen.Proxy -> ProxyScreen()
            Screen.Log -> LogScreen()
            is Screen.Share -> ShareScreen(screen)
            // Receive and Withdraw need no arguments. The transfer and red-packet branches below
            // forward a chat id or message id, and Shop forwards its url.
            Screen.Receive -> ReceiveScreen()
            Screen.Withdraw -> WithdrawScreen()
            is Screen.SendTransfer -> SendTransferScreen(screen.chatId)
            is Screen.SendRedPacket -> SendRedPacketScreen(screen.chatId)
            is Screen.TransferInfo -> TransferInfoScreen(screen.msgId)
            is Screen.RedPacketClaim -> RedPacketClaimScreen(screen.msgId)
            is Screen.RedPacketDetail -> RedPacketDetailScreen(screen.msgId)
            is Screen.Shop -> ShopScreen(screen.url)
        }
    }
}
