package cz.dorvezo.softphone.chime.data

/** The user's Chime account; [version] must match the server's for an update. */
data class ChimeAccount(val id: String, val version: Int, val displayName: String?)
