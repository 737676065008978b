package cz.dorvezo.libsoftphone.telecom

/** A call of the app as Telecom sees it. */
class Connection : android.telecom.Connection()
