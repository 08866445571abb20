package org.ralteno.v2.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.core.Token
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.theme.RalteNoColors

// Wallet card content: the token list grouped by chain, with each token's balance,
// followed by the receive and withdraw actions.
@Composable
private fun walletCardContent(
    tokens: List<Token>,
    balancesDelegate: MutableState<Map<String, String>?>,
    colors: RalteNoColors,
    nav: Navigator,
) {
    // groupBy keeps first-appearance order, so chains show in the order their first token appears
    // in tokens, and each chain keeps its tokens' original order.
    val byChain = tokens.groupBy { it.chainName }

    // Token list
    byChain.entries.forEachIndexed { groupIndex, (chainName, chainTokens) ->
        if (groupIndex > 0) {
            // The divider goes only between groups, never above the first one.
            Box(
                Modifier.fillMaxWidth().height(0.5.dp).background(colors.divider),
            )
        }
        Text(
            text       = chainName,
            color      = colors.hint,
            fontSize   = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier   = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp),
        )
        chainTokens.forEach { token ->
            Row(
                modifier           = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 16.dp),
                verticalAlignment  = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) takes the leftover width, pushing the balance text to the right edge.
                Text(
                    text      = token.symbol,
                    color     = colors.text,
                    fontSize  = 16.sp,
                    modifier  = Modifier.weight(1f),
                )
                // Balances are null until loaded; show an ellipsis meanwhile
                val formatted = balancesDelegate.value?.let { fmtAmount(it[token.id]) } ?: "…"
                // Once the map is loaded, a token id missing from it passes null to fmtAmount
                // rather than showing the ellipsis.
                Text(
                    text       = formatted,
                    color      = colors.text,
                    fontSize   = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // This spacer follows every group, including the last one before the action bar.
        Spacer(Modifier.height(6.dp))
    }

    // Action bar
    Box(
        Modifier.fillMaxWidth().height(0.5.dp).background(colors.divider),
    )
    Row(
        modifier             = Modifier.fillMaxWidth().height(52.dp),
        verticalAlignment    = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Both actions use weight(1f), so they split the width equally around the fixed 0.5dp
        // divider.
        WalletAction(
            icon   = R.drawable.ic_qr_code,
            label  = stringResource(R.string.wallet_receive),
            modifier = Modifier.weight(1f),
            onClick = { nav.push(Screen.Receive) },
        )
        // Vertical divider
        Box(
            modifier = Modifier
                .width(0.5.dp)
                .height(24.dp)
                .background(colors.divider),
        )
        WalletAction(
            icon   = R.drawable.ic_send_white_24dp,
            label  = stringResource(R.string.wallet_withdraw),
            modifier = Modifier.weight(1f),
            onClick = { nav.push(Screen.Withdraw) },
        )
    }
}
