/*
 * Checks push registration against the test server: opening the main screen registers this device,
 * unticking the activate_push setting removes it again, and a new token reaches both the server
 * and PushUtil's stored id. device() fixes the Android ID and clears the server's registrations
 * before each test, so keys are known and nothing carries over between tests.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import projekte.hellwachmedien.de.hellwachappwrapper.AppTest;
import projekte.hellwachmedien.de.hellwachappwrapper.GCMIntentService;
import projekte.hellwachmedien.de.hellwachappwrapper.MainActivity;
import projekte.hellwachmedien.de.hellwachappwrapper.PreferenceActivity;

public class PushUtilTest extends AppTest {

    private static final String DEVICE = "geraet-push";

    @Before
    public void device() {
        // Registrations are keyed device/school, so with this ID the key for school 1 is DEVICE/1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        service.registrations.clear();
    }

    private boolean synced() {
        return PushUtil.getGCMPreferences(app).getBoolean(PushUtil.PROPERTY_REG_ID_SYNCED, false);
    }

    @Test
    public void resumeRegistersAndUntickingUnregisters() {
        startMain(new Intent(app, MainActivity.class));
        // Registration runs in the background; the synced flag marks that the server accepted it.
        waitFor(this::synced);
        assertNotNull(service.registrations.get(DEVICE + "/1"));

        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        @SuppressWarnings("deprecation")
        CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("activate_push");
        push.setChecked(false);
        // Both conditions are needed, because synced alone may still be true from the registration
        // above.
        waitFor(() -> synced() && !service.registrations.containsKey(DEVICE + "/1"));
    }

    @Test
    public void newTokenIsSentToService() {
        app.getSharedPreferences("MAIN", Context.MODE_PRIVATE).edit().putInt("meineschule", 1).commit();
        Robolectric.buildService(GCMIntentService.class).create().get().onNewToken("token-neu");
        assertEquals("token-neu", service.registrations.get(DEVICE + "/1"));
        assertEquals("token-neu", PushUtil.getRegistrationId(app));
    }
}
