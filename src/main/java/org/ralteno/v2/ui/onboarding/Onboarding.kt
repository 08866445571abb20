package org.ralteno.v2.ui.onboarding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.RalteNo

private const val NODE_SITE = "www.onboarding-node.example"

/**
 * Adds an account for the mnemonic, applies the drafted profile and the
 * welcome message, then activates the account.
 */
private suspend fun createAccount(mnemonic: String, welcome: String) {
    val node = Draft.node
    val id = RalteNo.core.addAccount(mnemonic, node)
    Logx.i("account $id added node=${Draft.node ?: "auto"}")
    // New identities take their name/picture from the drafted profile
    if (Draft.name.isNotBlank() || Draft.avatar != null) {
        // A blank name with an avatar set is passed as an empty string.
        RalteNo.core.account(id).setProfile(Draft.name.trim(), Draft.avatar)
    }
    // A failing welcome message is only logged
    runCatching { RalteNo.core.account(id).addDeviceMessage(welcome) }
        .onFailure { Logx.w("welcome message failed", it) }
    // Cleared on the main dispatcher, only after setProfile has read the draft.
    withContext(Dispatchers.Main) {
        Draft.name = ""
        Draft.avatar = null
    }
    // Runs even if the welcome message failed, but not if setProfile threw.
    RalteNo.activate(id)
}
