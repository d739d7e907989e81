/*
 * Keeps this device's push registration for the selected school in step with the backend.
 * checkPush returns early once a synced flag is set. Otherwise it asks the server whether the
 * device is registered and, depending on the answer and the user's activate_push preference,
 * registers or unregisters. Registration reuses a Firebase token saved together with the app
 * version code, or fetches a new one, then sends it in the background. Three preference stores are
 * shared: "MAIN" holds the school id, "MainActivity" holds token, version and synced flag, and the
 * default preferences hold activate_push.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

import projekte.hellwachmedien.de.hellwachappwrapper.GCMIntentService;
import projekte.hellwachmedien.de.hellwachappwrapper.MainActivity;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.RestClient;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.WebserviceTask;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.WebserviceTaskResponse;

public class PushUtil {

    /**
     * Holds the server's success result from the last send or unregister. Every send sets it to
     * false first, and checkPush skips all network work while it is true.
     */
    public final static String PROPERTY_REG_ID_SYNCED = "registration_id_sync";

    /**
     * Token key in the "MainActivity" preferences, always written together with
     * PROPERTY_APP_VERSION.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Not used.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Version code the token was saved under; getRegistrationId discards the token when it differs
     * from the running version.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * the error is not user resolvable, the activity is finished.
     */
    public static boolean checkPlayServices(MainActivity activity) {
        // A resolvable error returns false but leaves the activity running; only an unsupported
        // device finishes it.
        int resultCode = GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GoogleApiAvailabilityLight.getInstance().isUserResolvableError(resultCode)) {
                Log.i("MYTAG", "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Settings.Secure.ANDROID_ID is the device key sent in every server call in this class.
     */
    private static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static void checkPush(final MainActivity ma) {

        SharedPreferences prefs = ma.getSharedPreferences(
                "MAIN", Context.MODE_PRIVATE);

        SharedPreferences prefsGcm = getGCMPreferences(ma);

        boolean isRegisteredOnServer = prefsGcm
                .getBoolean(PROPERTY_REG_ID_SYNCED, false);

        // While the flag is true, a change to activate_push is not acted on here.
        if (isRegisteredOnServer) {

            Log.d("MYTAG", "Push is synchronized without doing anything.");

            return;

        }

        // -1 means no school is chosen yet; then nothing is checked or sent and the synced flag is
        // left as it was.
        int schoolId = prefs.getInt("meineschule", -1);
        if (schoolId != -1) {

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ma);

            String deviceId = getDeviceId(ma);

            Log.d("MYTAG", "ID: " + deviceId);

            // The request runs through a WebserviceTask, and the callback decides what to do from
            // the server's plain-text answer.
            RestClient<String> registered = RestClient.getRegistered(deviceId, schoolId);
            WebserviceTask<String> task = new WebserviceTask<>(registered, new WebserviceTaskResponse<String>() {
                @Override
                public void response(RestClient<String> rc) {

                    String resp = rc.getEntity();

                    Log.d("MYTAG", "checkPush: " + resp);

                    if (resp != null) {

                        // The body is trimmed so an answer with a trailing newline still matches.
                        // Any answer other than true or false is ignored.
                        String response = resp.trim();
                        // Cases, with activate_push defaulting to true: server true and push on
                        // registers only without a valid local token; server false and push on
                        // registers; server true and push off unregisters; server false and push
                        // off does nothing.
                        if ("true".equals(response) && sharedPref.getBoolean("activate_push", true)) {
                            String prefId = PushUtil.getRegistrationId(ma.getApplicationContext());
                            Log.d("MYLOG", "EDIT: " + prefId);
                            // An empty id also covers a token dropped after an app update. When a
                            // valid token exists, nothing is sent and the synced flag stays
                            // unchanged.
                            if ((prefId == null) || ("".equals(prefId))) {

                                // User has to register, no ID yet
                                Log.d("MYLOG", "REGISTER BECAUSE OF MISSING ID: ");
                                doRegister(ma);


                            }

                        } else if ("false".equals(response) && sharedPref.getBoolean("activate_push", true)) {
                            // Prefs enable, user not registered

                            Log.d("MYLOG", "START REGISTER");

                            // Register
                            doRegister(ma);

                        } else if ("true".equals(response) && !sharedPref.getBoolean("activate_push", true)) {
                            // User registered on server, but push disabled in prefs
                            Log.d("MYLOG", "START UNREGISTER");

                            // Unregister
                            doUnregisterAsync(ma);
                        }
                    }
                }
            });
            task.execute(null, null, null);
        }
    }

    /**
     * Returns "" rather than null when no token is stored, or when it was stored under another
     * version code, e.g. saved at 12 while running 13; callers test it with isEmpty.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("MYTAG", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("MYTAG", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Token, version and synced flag live in the private preference file "MainActivity", separate
     * from "MAIN".
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("MainActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The lookup's checked exception is rethrown unchecked, so callers need no try block.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Token and version code go through one editor so they are saved together; commit writes
     * synchronously.
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("MYTAG", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private static void registerInBackground(final MainActivity activity) {

        // Firebase delivers the token asynchronously. A failed or null result is dropped silently,
        // leaving the synced flag as it was.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {

            if (task.isSuccessful() && task.getResult() != null) {

                String registrationId = task.getResult();

                // The token is stored before sending, so a later doRegister can reuse it even if
                // the send fails.
                storeRegistrationId(activity.getApplicationContext(), registrationId);

                sendRegistrationIdToBackendAsync(activity, registrationId);
            }
        });
    }

    /**
     * Stores the token, clears the synced flag and calls the server on the calling thread, unlike
     * sendRegistrationIdToBackendAsync.
     */
    public static void sendRegistrationIdToBackend(Context context, String regId) {
        // Store the regID permanently
        storeRegistrationId(context, regId);

        SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is cleared before the send, so a send that never completes leaves it false and
        // checkPush tries again.
        editor.putBoolean(PROPERTY_REG_ID_SYNCED, false);
        editor.commit();

        String deviceId = getDeviceId(context);

        SharedPreferences prefsMain = context.getSharedPreferences(
                "MAIN", Context.MODE_PRIVATE);
        Integer myID = prefsMain.getInt("meineschule", -1);

        // Without a school id the token stays stored, but nothing is sent.
        if (myID != -1) {

            boolean success = GCMIntentService.sendRegistrationIdToServer(deviceId, regId, ""
                    + myID);

            SharedPreferences.Editor prefsE = prefs.edit();
            prefsE.putBoolean(PROPERTY_REG_ID_SYNCED, success);
            prefsE.commit();
        }
    }

    /**
     * Same steps as sendRegistrationIdToBackend, except the token is not stored again and the
     * server call runs on an AsyncTask thread.
     */
    private static void sendRegistrationIdToBackendAsync(
            Context context, final String regid) {
        String deviceId = getDeviceId(context);

        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_REG_ID_SYNCED, false);
        editor.commit();

        SharedPreferences prefsMain = context.getSharedPreferences(
                "MAIN", Context.MODE_PRIVATE);
        final Integer myID = prefsMain.getInt("meineschule", -1);

        if (myID != -1) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {

                    // The success value is written back, so a failed send leaves the flag false
                    // and checkPush retries.
                    boolean success = GCMIntentService.sendRegistrationIdToServer(deviceId, regid, ""
                            + myID);

                    SharedPreferences.Editor prefsE = prefs.edit();
                    prefsE.putBoolean(PROPERTY_REG_ID_SYNCED, success);
                    prefsE.commit();

                    return "";
                }


            }.execute(null, null, null);
        }
    }

    /**
     * Reuses a token that is still valid for this version, otherwise asks Firebase for one; both
     * paths end in the asynchronous send.
     */
    private static void doRegister(MainActivity activity) {

        String result = getRegistrationId(activity.getApplicationContext());
        if (result.isEmpty()) {
            // Register in Background
            registerInBackground(activity);

        } else {
            // Send the stored ID to the backend
            sendRegistrationIdToBackendAsync(activity, result);
        }
    }
    /**
     * Mirrors the async send but unregisters. A confirmed unregistration sets the synced flag to
     * true, after which checkPush returns early.
     */
    private static void doUnregisterAsync(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_REG_ID_SYNCED, false);
        editor.commit();

        String deviceId = getDeviceId(context);

        SharedPreferences prefsMain = context.getSharedPreferences(
                "MAIN", Context.MODE_PRIVATE);
        final Integer myID = prefsMain.getInt("meineschule", -1);

        if (myID != -1) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // Only the device id and school id are sent; the locally stored token is kept.
                    boolean success = GCMIntentService.sendUnRegistrationIdToServer(deviceId, myID);

                    SharedPreferences.Editor prefsE = prefs.edit();
                    prefsE.putBoolean(PROPERTY_REG_ID_SYNCED, success);
                    prefsE.commit();

                    return "";
                }


            }.execute(null, null, null);
        }
    }
}
