/*
 * Stand-in for the native SIP engine behind Instance: plain in-memory state with the members that
 * the app calls, so that the app runs without the engine.
 */
package cz.dorvezo.libsoftphone

import cz.dorvezo.libsoftphone.event.CallEvent
import java.util.UUID

object Instance {

    /** The app's preferences, set by the app's start. */
    @JvmField
    var preferences: Any? = null

    object System {
        private val uniqueId = UUID.randomUUID().toString()

        /** This installation's id, made once per run. */
        @JvmStatic
        fun getUniqueId(): String = uniqueId
    }

    object Calls {
        object Conferences {
            private val conferences = HashMap<String, MutableList<CallEvent>>()

            /** Puts a call into a conference, as the engine does when one joins. */
            @JvmStatic
            fun add(conference: String, call: CallEvent) = synchronized(conferences) {
                conferences.getOrPut(conference) { mutableListOf() }.add(call)
            }

            @JvmStatic
            fun getCalls(conference: String): Array<CallEvent> = synchronized(conferences) {
                conferences[conference].orEmpty().toTypedArray()
            }

            /** Moves a call from its conference to [to]; an ended call or one in none stays. */
            @JvmStatic
            fun move(call: CallEvent, to: String): Boolean = synchronized(conferences) {
                val from = conferences.values.firstOrNull { call in it }
                if (call.ended || from == null) return false
                from.remove(call)
                conferences.getOrPut(to) { mutableListOf() }.add(call)
                return true
            }
        }
    }
}
