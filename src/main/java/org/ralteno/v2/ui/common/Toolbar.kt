/*
 * Builds the app's top bar and its action pieces: a 56dp row with a navigation icon, a title and
 * trailing actions, plus icon buttons and an overflow menu. Every ToolbarIcon overload turns its
 * icon into a Painter and ends in one private IconButton, so tint and button size are set in one
 * place. OverflowMenu keeps its own open flag and hands it to RalteNoMenu, which a caller can also
 * drive with its own expanded state.
 */
package org.ralteno.v2.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.fixedSp

/**
 * Top bar under the status bar: a navigation icon calling [onBack], then [title] (or
 * [titleContent] in its place, laid out in the bar's row), then the [trailing] actions.
 */
@Composable
fun RalteNoToolbar(
    title: String?,
    @DrawableRes navIcon: Int = R.drawable.ic_arrow_back_white_24dp,
    onBack: () -> Unit,
    background: Color = LocalRalteNoColors.current.toolbar,
    titleContent: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The colour also fills the status-bar inset above the 56dp bar.
    Row(
        Modifier.fillMaxWidth().background(background).statusBarsPadding().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left inset of 4dp, then the nav button, then 16dp before the title.
        Spacer(Modifier.width(4.dp))
        ToolbarIcon(navIcon, onBack)
        Spacer(Modifier.width(16.dp))
        // Custom title content is placed as is in the row's scope; it has to take weight itself if
        // the trailing actions should stay at the right edge.
        if (titleContent != null) {
            titleContent()
        } else {
            // weight(1f) gives the title all width left after the icons, so a long title is cut to
            // one line with an ellipsis and the trailing actions stay at the end; a null title
            // shows as empty text.
            Text(
                title.orEmpty(), Modifier.weight(1f), color = Color.White, fontSize = fixedSp(20f),
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        trailing()
        Spacer(Modifier.width(4.dp))
    }
}

/** A 48dp touch target holding a drawable icon. */
@Composable
fun ToolbarIcon(@DrawableRes icon: Int, onClick: () -> Unit, tint: Color = Color.White) =
    ToolbarIcon(painterResource(icon), onClick, tint)

/** A 48dp touch target holding a vector icon. */
@Composable
fun ToolbarIcon(icon: ImageVector, onClick: () -> Unit, tint: Color = Color.White) =
    ToolbarIcon(rememberVectorPainter(icon), onClick, tint)

/**
 * Shared body of the public overloads: the painter inside an IconButton, with no content
 * description.
 */
@Composable
private fun ToolbarIcon(icon: Painter, onClick: () -> Unit, tint: Color) {
    IconButton(onClick = onClick) { Icon(icon, null, tint = tint) }
}

/** The ⋮ action opening [items] in a [RalteNoMenu]. */
@Composable
fun OverflowMenu(items: List<MenuItem>, tint: Color = Color.White) {
    // The flag belongs to this menu instance; tapping ⋮ sets it, and a dismissal or an item click
    // clears it through RalteNoMenu's onDismiss.
    var open by remember { mutableStateOf(false) }
    // The Box makes the icon the anchor the drop-down opens from.
    Box {
        ToolbarIcon(Icons.Filled.MoreVert, { open = true }, tint)
        RalteNoMenu(open, { open = false }, items)
    }
}

/** Drop-down list of [items]; a click closes the menu, then runs the item's action. */
@Composable
fun RalteNoMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<MenuItem>,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
) {
    val c = LocalRalteNoColors.current
    DropdownMenu(expanded, onDismiss, offset = offset, containerColor = c.menu) {
        // onDismiss runs before the item's action, so an action that opens a dialog or navigates
        // does so with the menu already closed. An item's own colour overrides the theme text
        // colour, and submenu items get a right arrow.
        items.forEach { item ->
            DropdownMenuItem(
                text = { Text(item.label, color = item.color ?: c.text, fontSize = 16.sp) },
                onClick = { onDismiss(); item.onClick() },
                trailingIcon = if (item.submenu) {
                    { Icon(painterResource(R.drawable.ic_arrow_right), null, tint = c.hint) }
                } else null,
            )
        }
    }
}
