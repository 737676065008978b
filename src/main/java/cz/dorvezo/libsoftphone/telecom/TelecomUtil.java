/*
 * Static helpers that connect the app's calling engine to Android telecom and telephony. They find
 * or register the app's phone accounts, place calls through a chosen account, report call state
 * from the system telephony layer, and hand emergency numbers to the system dialer. Behaviour that
 * differs by platform level goes through one API object, chosen once when the class loads from the
 * Api23, Api28 and Api29 chain; each subclass overrides only what its level changes. When a
 * service or permission is missing, most paths return null, false or idle instead of throwing.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Conferenceable;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.util.List;

public class TelecomUtil {

    private static final Log LOG = new Log(TelecomUtil.class);

    /**
     * Chosen once by SDK level: Q and later get Api29, P gets Api28, and anything below P (O
     * included) gets Api23. So on O the self-managed lookups still return null even though
     * registerCallingAccount can register a self-managed account there.
     */
    private static final Api23 API =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28() :
            new Api23();

    /**
     * The callIntegrationMode preference picks the account kind. "bestEffort" selects the
     * self-managed account and "managed" the system-managed one. Any other value returns null,
     * including null itself, because equals is called on the literal.
     */
    public static PhoneAccountHandle findApplicablePhoneAccountHandle() {
        final String mode = ((Preferences) Instance.preferences).callIntegrationMode.get();
        if ("bestEffort".equals(mode)) {
            return API.findSelfManagedPhoneAccountHandle();
        } else if ("managed".equals(mode)) {
            return API.findSystemManagedPhoneAccountHandle();
        } else {
            return null;
        }
    }

    /** Finds the self-managed {@link PhoneAccountHandle} registered by this
     * application, or null if there is none or it can't be looked up.
     * */
    public static PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
        return API.findSelfManagedPhoneAccountHandle();
    }

    /** See also {@link #findSelfManagedPhoneAccountHandle()}. */
    public static PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
        return API.findSystemManagedPhoneAccountHandle();
    }

    /**
     * The same numeric code becomes a DisconnectCause for either a single connection or a whole
     * conference. So the code must be one of the DisconnectCause constants, and any other
     * Conferenceable is ignored without a log.
     */
    @JNI
    private static void setDisconnected(Conferenceable conferenceable, int code) {
        if (conferenceable instanceof android.telecom.Connection) {
            ((android.telecom.Connection) conferenceable).setDisconnected(new DisconnectCause(code));
        } else if (conferenceable instanceof android.telecom.Conference) {
            ((android.telecom.Conference) conferenceable).setDisconnected(new DisconnectCause(code));
        }
    }

    @JNI
    public static Conference newConference(final String conferenceId) {
        // The account handle comes from the current integration mode, so it is null when
        // integration is off or the account cannot be found.
        return new Conference(findApplicablePhoneAccountHandle(), conferenceId);
    }

    /**
     * Moves all calls of the conference {@code conference} to {@code to}.
     */
    protected static void moveCalls(String conference, String to) {
        // Each call is moved on its own. A failed move is only logged and the loop goes on, so
        // afterwards some calls may sit in the target while the others stay in the source
        // conference.
        final CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
        for (CallEvent call : calls) {
            if (!Instance.Calls.Conferences.move(call, to)) {
                LOG.debug("Could not move call");
            }
        }
    }

    /**
     * These three delegate to API, so below P incoming calls are never reported as addable and no
     * handle counts as self-managed.
     */
    protected static boolean canAddIncomingCallWithHandle(PhoneAccountHandle handle) {
        return API.canAddIncomingCallWithHandle(handle);
    }

    protected static boolean canPlaceCallWithHandle(PhoneAccountHandle handle) {
        return API.canPlaceCallWithHandle(handle);
    }

    protected static boolean isSelfManaged(PhoneAccountHandle handle) {
        return API.isSelfManaged(handle);
    }

    public static Intent getCallingAccountListScreenIntent() {
        // The intent names a fixed settings activity in the system telecom package. It carries no
        // action or data, and nothing checks that the component exists.
        final Intent result =  new Intent();
        result.setComponent(new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        return result;
    }

    public static void registerCallingAccount(final String label,
                                              final String id,
                                              final Icon icon,
                                              final ComponentName componentName,
                                              final boolean selfManaged) {
        // With no TelecomManager, registration is skipped without any log.
        TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        if (telecomManager == null) {
            return;
        }

        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, id);

        PhoneAccount.Builder builder = new PhoneAccount.Builder(phoneAccountHandle, label);
        builder.setIcon(icon);

        // The self-managed capability exists only from O. Below O, or when selfManaged is false,
        // the account is a plain call provider. setCapabilities replaces rather than adds, so
        // exactly one of the two flags is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && selfManaged) {
            builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
        }
        else {
            builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);
        }

        // From S the extras ask telecom to keep the audio in VoIP mode for this account.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Bundle extras = new Bundle();
            extras.putBoolean(PhoneAccount.EXTRA_ALWAYS_USE_VOIP_AUDIO_MODE, true);
            builder.setExtras(extras);
        }

        // Declaring the tel scheme lets tel: URIs, such as those built by
        // getCompatibleRemoteUserUri, be placed through this account.
        builder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);

        telecomManager.registerPhoneAccount(builder.build());
    }

    public static List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
        return API.getAndroidPhoneAccountHandles();
    }

    public static CharSequence[] getAccountNamesForHandles(final PhoneAccountHandle[] accounts) {
        return API.getAccountNamesForHandles(accounts);
    }

    public static void callWithAccount(final Uri number, final PhoneAccountHandle accountHandle) {
        API.callWithAccount(number, accountHandle);
    }

    @JNI
    public static boolean hasExternalCall() {
        // Without READ_PHONE_STATE on S and later this reports no call at all. Below S it falls
        // back to the legacy getCallState, which the code calls there without the permission.
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return false;
            }

            final TelephonyManager telephonyManager = AndroidUtil.getTelephonyManager();
            return telephonyManager != null &&
                    telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        }
        final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        if (telecomManager == null) {
            return false;
        }
        // If no service instance or no connections exist, the app has none of its own calls, so
        // any call telecom knows about counts as external.
        final ConnectionService connectionService = ConnectionService.getInstance();
        if (connectionService == null) {
            return telecomManager.isInCall();
        }
        final Connection[] connections = connectionService.getAllConnectionsArray();
        if (connections == null || connections.length == 0) {
            return telecomManager.isInCall();
        }
        // The length test always holds here because empty arrays returned above. SDK above N_MR1
        // means O and later, where the self-managed property exists. Only the first connection is
        // checked, so all of the app's connections are assumed to share one kind.
        if (connections.length > 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            final int properties = connections[0].getConnectionProperties();
            if ((properties & Connection.PROPERTY_SELF_MANAGED) == Connection.PROPERTY_SELF_MANAGED) {
                // When the app's connections are self-managed, isInManagedCall reports only calls
                // on managed accounts, and those are calls from other sources.
                return telecomManager.isInManagedCall();
            }
        }
        // When the app's connections are managed, telecom would count them too, so the telephony
        // call state is used instead.
        return getActiveCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static Uri getCompatibleRemoteUserUri(final RemoteUser user) {
        if (user == null) {
            return null;
        }
        final Uri uri = Uri.parse(user.getOriginalTransportUri());
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), uri.getFragment());
    }

    public static boolean isEmergencyNumber(Uri uri) {
        return API.isEmergencyNumber(uri);
    }

    public static void performEmergencyCall(Uri uri) {
        // Only emergency numbers go on. ACTION_DIAL opens the dialer with the number filled in
        // rather than placing the call. NEW_TASK is needed because the activity is started from
        // the Application context.
        if (!isEmergencyNumber(uri)) {
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(uri);
        // If no system dialer is found, the package is null, and setPackage(null) lifts the
        // restriction so any dialer may resolve the intent.
        callIntent.setPackage(getSystemDialerAppPackageName());

        Application application = AndroidUtil.getApplication();
        application.startActivity(callIntent);
    }

    private static String getSystemDialerAppPackageName() {
        final PackageManager manager = AndroidUtil.getContext().getPackageManager();
        // The first ACTION_DIAL handler, in PackageManager's order, whose application has
        // FLAG_SYSTEM wins. Handlers with no application info are skipped, and null comes back if
        // none match.
        final List<ResolveInfo> list = manager.queryIntentActivities(new Intent(Intent.ACTION_DIAL), PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.applicationInfo != null &&
                    (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return resolveInfo.activityInfo.applicationInfo.packageName;
            }
        }
        return null;
    }

    /**
     * Call integration needs P or later plus an OEM check.
     */
    public static boolean canSupportCallIntegration() {
        // 1 means the ROM does not support call integration
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && OEMUtil.considerCISupportNow() != 1;
    }

    @JNI
    public static boolean hasActiveCall() {
        // Both ringing and off-hook count as active.
        return getActiveCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static int getActiveCallState() {
        final TelephonyManager telephonyManager = AndroidUtil.getTelephonyManager();
        // On S and later, reading the call state is gated on READ_PHONE_STATE and returns idle
        // without it. Below S the legacy getCallState is used whether or not the permission is
        // granted.
        if (telephonyManager != null
                && (AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
            int callState;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final SubscriptionManager subscriptionManager =
                        (SubscriptionManager) AndroidUtil.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager != null) {
                    final List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptions != null) {
                        // Active subscriptions are checked in list order and the first ringing or
                        // off-hook state is returned. For example, with SIM1 idle and SIM2
                        // off-hook the result is OFFHOOK. With no subscription manager or no
                        // subscriptions it is IDLE.
                        for (SubscriptionInfo subscriptionInfo : subscriptions) {
                            callState = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId()).getCallStateForSubscription();
                            if (callState == TelephonyManager.CALL_STATE_RINGING
                                    || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                return callState;
                            }
                        }
                    }
                }
                return TelephonyManager.CALL_STATE_IDLE;
            } else {
                return telephonyManager.getCallState();
            }
        }
        return TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Base behaviour used below P. There is no self-managed support, so every account lookup
     * yields null and incoming calls are never allowed.
     */
    public static class Api23 {

        protected void callWithAccount(Uri number, PhoneAccountHandle accountHandle) {
            // A null handle or missing TelecomManager is logged and the call is dropped. Otherwise
            // the handle rides in the extras so telecom places the call through that account.
            if (accountHandle == null) {
                LOG.warning("callWithAccount: PhoneAccountHandle was null!");
                return;
            }
            final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                LOG.error("callWithAccount: TelecomManager was null!");
                return;
            }
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle);

            telecomManager.placeCall(number, extras);
        }

        protected CharSequence[] getAccountNamesForHandles(final PhoneAccountHandle[] accounts) {
            // Labels come back in the same order as the input handles. The result is null when
            // TelecomManager is unavailable.
            String[] accountNames = new String[accounts.length];
            final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                return null;
            }
            int i = 0;
            for (PhoneAccountHandle account : accounts) {
                accountNames[i++] = telecomManager.getPhoneAccount(account).getLabel().toString();
            }
            return accountNames;
        }

        protected List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                return null;
            }

            List<PhoneAccountHandle> phoneAccounts = telecomManager.getCallCapablePhoneAccounts();
            if (phoneAccounts == null) {
                return null;
            }

            // Keep only the accounts of the system telephony app
            for (int i = phoneAccounts.size() - 1; i>= 0; i--) {
                PhoneAccountHandle p = phoneAccounts.get(i);
                if (!p.getComponentName().getPackageName().equals("com.android.phone")) {
                    phoneAccounts.remove(p);
                }
            }
            return phoneAccounts;
        }

        protected boolean checkCallPermission() {
            return AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
        }

        /**
         * Below P only CALL_PHONE matters and the handle is ignored.
         */
        public boolean canPlaceCallWithHandle(final PhoneAccountHandle handle) {
            return checkCallPermission();
        }

        public boolean isEmergencyNumber(Uri uri) {
            return PhoneNumberUtils.isEmergencyNumber(uri.toString());
        }

        public boolean canAddIncomingCallWithHandle(PhoneAccountHandle account) {
            return false;
        }

        public PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
            return null;
        }

        public PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
            return null;
        }

        public boolean isSelfManaged(PhoneAccountHandle account) {
            return false;
        }
    }

    /**
     * Adds self-managed account support from P, where MANAGE_OWN_CALLS governs self-managed calls.
     */
    public static class Api28 extends Api23 {

        @Override
        public boolean canPlaceCallWithHandle(PhoneAccountHandle handle) {
            // && binds tighter than ||. So a call is allowed with CALL_PHONE, or with a
            // self-managed handle plus MANAGE_OWN_CALLS.
            return super.canPlaceCallWithHandle(handle)
                    || isSelfManaged(handle) && AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS);
        }

        @Override
        public boolean canAddIncomingCallWithHandle(PhoneAccountHandle handle) {
            // Non-self-managed accounts are always allowed; self-managed ones need
            // MANAGE_OWN_CALLS.
            if (isSelfManaged(handle)) {
                return AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS);
            }
            return true;
        }

        @Override
        public boolean isSelfManaged(PhoneAccountHandle account) {
            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            // On S and later, the account is not looked up without READ_PHONE_NUMBERS and is
            // treated as not self-managed. The same happens when TelecomManager is missing.
            if (telecomManager == null
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_NUMBERS))) {
                return false;
            }
            PhoneAccount phoneAccount = telecomManager.getPhoneAccount(account);
            return phoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
        }

        @Override
        public PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
            final TelecomManager telecomManager = getTelecomManagerWithPermission();
            if (telecomManager == null) {
                return null;
            }
            final String myPackage = AndroidUtil.getApplicationContext().getPackageName();
            // Returns the first call-capable account owned by this package that is not
            // self-managed. The check goes through TelecomUtil.isSelfManaged, which routes back to
            // the same API object.
            return telecomManager.getCallCapablePhoneAccounts().stream()
                    .filter(account -> myPackage.equals(account.getComponentName().getPackageName()))
                    .filter(account -> !TelecomUtil.isSelfManaged(account))
                    .findFirst()
                    .orElse(null);
        }

        @Override
        public PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
            final TelecomManager telecomManager = getTelecomManagerWithPermission();
            if (telecomManager == null) {
                return null;
            }
            final String myPackage = AndroidUtil.getApplicationContext().getPackageName();
            // Self-managed accounts are filtered by package again and the first match is taken, or
            // null if none.
            return telecomManager.getSelfManagedPhoneAccounts().stream()
                    .filter(account -> myPackage.equals(account.getComponentName().getPackageName()))
                    .findFirst()
                    .orElse(null);
        }

        protected TelecomManager getTelecomManagerWithPermission() {
            // Both account lookups share this guard: READ_PHONE_STATE is checked before the
            // service is fetched, and each failure logs its own reason.
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                LOG.warning("Can't find PhoneAccountHandle without permission.");
                return null;
            }
            final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                LOG.warning("Failed to get TelecomManager");
                return null;
            }
            return telecomManager;
        }
    }

    public static class Api29 extends Api28 {
        /**
         * From Q the emergency check uses TelephonyManager.isEmergencyNumber instead of
         * PhoneNumberUtils, on the full URI string.
         */
        @Override
        public boolean isEmergencyNumber(Uri uri) {
            return AndroidUtil.getTelephonyManager()
                    .isEmergencyNumber(uri.toString());
        }
    }
}
