package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.Json

/** A new value for one field of the account. */
data class FieldChange(val key: String, val value: Json)
