/*
 * Saves the account's fields under fixed keys. A null displayName removes that key, and apply
 * updates memory at once but writes to disk asynchronously.
 */
package cz.dorvezo.softphone.chime.utils

import android.content.Context
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.ChimeAccount

/** Keeps the account in the app's "chime_account" SharedPreferences. */
fun saveChimeAccount(account: ChimeAccount) {
    AndroidUtil.getContext().getSharedPreferences("chime_account", Context.MODE_PRIVATE).edit()
        .putString("id", account.id)
        .putInt("version", account.version)
        .putString("displayName", account.displayName)
        .apply()
}
