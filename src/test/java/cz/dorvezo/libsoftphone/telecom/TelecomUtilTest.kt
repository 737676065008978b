/*
 * Checks TelecomUtil against Robolectric's Telecom, Telephony, Subscription and package-manager
 * shadows. Each test sets up shadow state, grants permissions one at a time and asserts how
 * TelecomUtil's answers change after each step. The app, its TelecomManager and the app's own
 * PhoneAccountHandle are built per test instance. The ConnectionService controller is destroyed
 * after every test, whether or not that test created the service. Conference moves go through the
 * in-memory Instance.Calls.Conferences, and setDisconnected is reached by reflection.
 */
package cz.dorvezo.libsoftphone.telecom

import android.Manifest.permission.MANAGE_OWN_CALLS
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.READ_PHONE_STATE
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.telecom.Conferenceable
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import cz.dorvezo.gui.softphone.App
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.Preferences
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.util.collectSipLog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TelecomUtilTest {

    /**
     * The cast holds only while the manifest's application class is App.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val telecomManager = app.getSystemService(TelecomManager::class.java)
    /**
     * The handle the app's own account uses: its ConnectionService component with the package name
     * as the id; assertions compare it by equality.
     */
    private val ownHandle = PhoneAccountHandle(ComponentName(app, ConnectionService::class.java), app.packageName)
    /**
     * Only a controller here; the one test that needs a running ConnectionService calls create on
     * it.
     */
    private val service = Robolectric.buildService(ConnectionService::class.java)

    @After
    fun tearDown() {
        service.destroy()
    }

    /**
     * Grants add up within a test, so later steps see every earlier grant.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * The account is registered again right after the preference changes, so the following
     * assertions see the account for the new mode.
     */
    private fun setMode(mode: String) {
        (Instance.preferences as Preferences).callIntegrationMode.set(mode)
        app.registerCallingAccount()
    }

    @Test
    fun theStartRegistersTheAccountThatTheModeAsksFor() {
        // Without READ_PHONE_STATE no handle is found at all.
        assertNull(TelecomUtil.findApplicablePhoneAccountHandle())
        grant(READ_PHONE_STATE)
        assertEquals(ownHandle, TelecomUtil.findApplicablePhoneAccountHandle())

        setMode("managed")
        // The user enables it in the screen that this intent opens.
        assertEquals("com.android.server.telecom", TelecomUtil.getCallingAccountListScreenIntent().component!!.packageName)
        shadowOf(telecomManager).enablePhoneAccount(ownHandle, true)
        assertEquals(ownHandle, TelecomUtil.findApplicablePhoneAccountHandle())

        // In "none" mode no handle is found, even with the permission still granted.
        setMode("none")
        assertNull(TelecomUtil.findApplicablePhoneAccountHandle())
    }

    @Test
    fun callsGoThroughTheSimAccounts() {
        val sim1 = PhoneAccountHandle(ComponentName("com.android.phone", "Telephony"), "sim1")
        val sim2 = PhoneAccountHandle(ComponentName("com.android.phone", "Telephony"), "sim2")
        val voip = PhoneAccountHandle(ComponentName("com.example.voip", "Voip"), "voip")
        // The VoIP account is registered between the two com.android.phone ones, so the filtering
        // below has to drop one from the middle.
        listOf(sim1 to "SIM 1", voip to "VoIP", sim2 to "SIM 2").forEach { (handle, label) ->
            telecomManager.registerPhoneAccount(PhoneAccount.builder(handle, label).build())
            shadowOf(telecomManager).enablePhoneAccount(handle, true)
        }

        val handles = TelecomUtil.getAndroidPhoneAccountHandles()
        // Only the two com.android.phone handles come back, in registration order.
        assertEquals(listOf(sim1, sim2), handles)
        assertArrayEquals(arrayOf("SIM 1", "SIM 2"), TelecomUtil.getAccountNamesForHandles(handles.toTypedArray()))
        // Places the call through TelecomManager; the shadow records it with the chosen handle in
        // its extras.
        TelecomUtil.callWithAccount(Uri.parse("tel:123"), sim2)
        val call = shadowOf(telecomManager).lastOutgoingCall
        assertEquals(Uri.parse("tel:123"), call.address)
        assertEquals(sim2, call.extras.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
    }

    @Test
    fun callStateFollowsPermissionsAndConnections() {
        val telephonyManager = app.getSystemService(TelephonyManager::class.java)
        // Subscription 1 is mapped back to the same TelephonyManager, so per-subscription lookups
        // see the call state set on it.
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()))
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(1, telephonyManager)
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        shadowOf(telecomManager).setIsInCall(true)
        // Both checks are false while READ_PHONE_STATE is missing, although the shadows report an
        // off-hook call and Telecom reports being in a call.
        assertFalse(TelecomUtil.hasActiveCall())
        assertFalse(TelecomUtil.hasExternalCall())

        grant(READ_PHONE_STATE)
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, TelecomUtil.getActiveCallState())
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE)
        // With no ConnectionService running, any call counts as external.
        assertTrue(TelecomUtil.hasExternalCall())
        val connection = Connection()
        // Creating the service and giving it a connection on the own handle turns the idle in-call
        // state into the app's own call.
        service.create().get().addExistingConnection(ownHandle, connection)
        assertFalse(TelecomUtil.hasExternalCall())
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING)
        // A ringing telephony call counts as external even while the app has its own connection.
        assertTrue(TelecomUtil.hasExternalCall())
        // A self-managed connection asks Telecom for a managed call instead: there is none.
        connection.connectionProperties = android.telecom.Connection.PROPERTY_SELF_MANAGED
        assertFalse(TelecomUtil.hasExternalCall())
    }

    @Test
    fun onlyEmergencyNumbersOpenTheSystemDialer() {
        // A preinstalled dialer, marked by FLAG_SYSTEM, that resolves ACTION_DIAL; the emergency
        // intent is expected to go to its package.
        val dialer = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.dialer"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.dialer"; flags = ApplicationInfo.FLAG_SYSTEM }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL), dialer)

        // "123456" is not an emergency number here, so no activity is started.
        TelecomUtil.performEmergencyCall(Uri.parse("123456"))
        assertNull(shadowOf(app).nextStartedActivity)
        TelecomUtil.performEmergencyCall(Uri.parse("112"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("com.android.dialer", intent.`package`)
        // Below Q the check goes through PhoneNumberUtils.
        assertTrue(TelecomUtil.Api28().isEmergencyNumber(Uri.parse("112")))
    }

    @Test
    fun conferencesGetTheHandleAndDisconnectWithTheCode() {
        // Without READ_PHONE_STATE the conference would not get the own handle.
        grant(READ_PHONE_STATE)
        val conference = TelecomUtil.newConference("conference-1")
        assertEquals(ownHandle, conference.phoneAccountHandle)

        // The engine calls setDisconnected by name.
        val setDisconnected = TelecomUtil::class.java
            .getDeclaredMethod("setDisconnected", Conferenceable::class.java, Int::class.java)
            .apply { isAccessible = true }
        val connection = Connection()
        // The null receiver works because setDisconnected is static; it takes any Conferenceable,
        // so a connection and a conference each keep the code that was passed for them.
        setDisconnected.invoke(null, connection, DisconnectCause.REMOTE)
        setDisconnected.invoke(null, conference, DisconnectCause.LOCAL)
        assertEquals(DisconnectCause.REMOTE, connection.disconnectCause.code)
        assertEquals(DisconnectCause.LOCAL, conference.disconnectCause.code)
    }

    @Test
    fun movingAConferenceMovesEveryCallThatCanMove() {
        // Call "2" has ended, so it cannot be moved.
        val calls = listOf(CallEvent("1"), CallEvent("2").apply { ended = true }, CallEvent("3"))
        calls.forEach { Instance.Calls.Conferences.add("from", it) }

        // Each call in "from" is moved on its own: "1" and "3" move, while "2" stays behind and a
        // failure is logged for it.
        TelecomUtil.moveCalls("from", "to")
        // The moved calls keep their order, 1 then 3.
        assertEquals(listOf(calls[0], calls[2]), Instance.Calls.Conferences.getCalls("to").toList())
        assertEquals(listOf(calls[1]), Instance.Calls.Conferences.getCalls("from").toList())
        assertTrue(collectSipLog().content.contains("Could not move call"))
    }

    @Test
    fun remoteUrisIntegrationSupportAndHandleChecks() {
        // "sip:123@host" becomes "tel:123@host"; the Uri is decoded before the comparison, so any
        // escaping of the user part does not matter.
        val uri = TelecomUtil.getCompatibleRemoteUserUri(RemoteUser("sip:123@host"))
        assertEquals("tel:123@host", Uri.decode(uri.toString()))

        // Robolectric reports no FEATURE_CONNECTION_SERVICE until it is set, and integration
        // support follows that flag.
        assertFalse(TelecomUtil.canSupportCallIntegration())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true)
        assertTrue(TelecomUtil.canSupportCallIntegration())

        // Without READ_PHONE_NUMBERS no account counts as self-managed.
        assertTrue(TelecomUtil.canAddIncomingCallWithHandle(ownHandle))
        // Once READ_PHONE_NUMBERS is granted the own account reads as self-managed, and without
        // MANAGE_OWN_CALLS it may neither add incoming calls nor place calls.
        grant(READ_PHONE_NUMBERS)
        assertTrue(TelecomUtil.isSelfManaged(ownHandle))
        assertFalse(TelecomUtil.canAddIncomingCallWithHandle(ownHandle))
        assertFalse(TelecomUtil.canPlaceCallWithHandle(ownHandle))
        // With MANAGE_OWN_CALLS the self-managed account may do both again.
        grant(MANAGE_OWN_CALLS)
        assertTrue(TelecomUtil.canAddIncomingCallWithHandle(ownHandle))
        assertTrue(TelecomUtil.canPlaceCallWithHandle(ownHandle))
    }
}
