/*
 * Publishes the running service in a volatile static field from onCreate to onDestroy, so other
 * threads see null once it is gone.
 */
package cz.dorvezo.libsoftphone.telecom

/** The app's Telecom ConnectionService; the running one is reachable through [getInstance]. */
class ConnectionService : android.telecom.ConnectionService() {

    companion object {
        @Volatile
        private var instance: ConnectionService? = null

        @JvmStatic
        fun getInstance(): ConnectionService? = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * Connections of other types are dropped; only this app's Connection subclass is returned.
     */
    fun getAllConnectionsArray(): Array<Connection> = allConnections.filterIsInstance<Connection>().toTypedArray()
}
