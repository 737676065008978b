/* Stand-in for the native SIP engine's call: an id, and whether the call has ended. */
package cz.dorvezo.libsoftphone.event

class CallEvent(val id: String) {
    var ended = false
}
