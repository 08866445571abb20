/*
 * Saves an edited profile, then logs and pops the screen on success, or logs and puts the message
 * into error on failure; saving is set back to false in both cases.
 */
package org.ralteno.v2.ui.settings

import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.core.AccountInfo
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.Navigator

internal suspend fun saveProfile(
    account: RalteNoAccount,
    info: AccountInfo,
    name: MutableState<String>,
    avatar: MutableState<String?>,
    bio: MutableState<String>,
    nav: Navigator,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) = runCatching {
    account.setProfile(name.value.trim(), avatar.value)
    // The bio is sent only when its trimmed text differs from the stored one.
    if (bio.value.trim() != info.bio) account.setBio(bio.value.trim())
}.onSuccess {
    Logx.i("profile saved")
    nav.pop()
}.onFailure {
    Logx.e("profile save failed", it)
    error.value = it.message ?: it.toString()
}.also { saving.value = false }
