package org.ralteno.v2.ui.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.CoreException
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.RalteNoMenu
import org.ralteno.v2.ui.theme.LocalRalteNoColors

// The server row of the onboarding screen, with its loaded node list,
// its dropdown of servers, and the selection that it drives.
@Composable
private fun ServerRow() {
    val c = LocalRalteNoColors.current
    // Null means the list is still loading. That keeps the dropdown disabled and shows the loading
    // label.
    var nodes by remember { mutableStateOf<List<String>?>(null) }
    var open by remember { mutableStateOf(false) }
    // Runs once while this row stays in composition. Only a CoreException is caught, so any other
    // failure is not turned into the fallback list.
    LaunchedEffect(Unit) {
        nodes = try {
            RalteNo.core.nodes()
        } catch (e: CoreException) {
            Logx.w("node list failed", e)
            // Fall back to a fixed set of server hosts when the list can't be loaded
            (1..5).map { "server$it.example" }
        }
    }
    val automatic = stringResource(R.string.automatic)
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.pref_server), Modifier.width(65.dp), color = c.text, fontSize = 16.sp)
        Box(Modifier.weight(1f)) {
            // Clicks do nothing until the node list is set, so the menu can't open while it is
            // still loading.
            Row(
                Modifier.fillMaxWidth().clickable(enabled = nodes != null) { open = true }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val label = when {
                    nodes == null -> stringResource(R.string.loading)
                    else -> Draft.node ?: automatic
                }
                Text(label, Modifier.weight(1f), color = c.text, fontSize = 16.sp)
                Icon(Icons.Default.ArrowDropDown, null, tint = c.text)
                Spacer(Modifier.width(12.dp))
            }
            RalteNoMenu(
                open, { open = false },
                buildList {
                    // The automatic entry comes first and clears the selection to null rather than
                    // naming a server.
                    add(MenuItem(automatic) { Draft.node = null })
                    // orEmpty only covers the loading state, when the menu can't be opened.
                    nodes.orEmpty().forEach { n -> add(MenuItem(n) { Draft.node = n }) }
                },
                offset = DpOffset((-8).dp, (-36).dp)
            )
        }
    }
}
