package cz.dorvezo.libsoftphone.telecom

import android.telecom.PhoneAccountHandle

/** A conference of the engine, identified by its [shipper], under the app's calling account. */
class Conference(phoneAccount: PhoneAccountHandle?, val shipper: String) :
    android.telecom.Conference(phoneAccount)
