package cz.dorvezo.libsoftphone.telecom

import android.telecom.PhoneAccountHandle

/** A conference of the engine, identified by its [conferenceId], under the app's calling account. */
class Conference(phoneAccount: PhoneAccountHandle?, val conferenceId: String) :
    android.telecom.Conference(phoneAccount)
