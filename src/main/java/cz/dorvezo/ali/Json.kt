package cz.dorvezo.ali

/** A JSON string value, as a field change carries it. */
class Json(val value: String)
