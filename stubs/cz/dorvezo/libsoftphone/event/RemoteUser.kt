/* Stand-in for the native SIP engine's remote party of a call. */
package cz.dorvezo.libsoftphone.event

class RemoteUser(val originalTransportUri: String)
