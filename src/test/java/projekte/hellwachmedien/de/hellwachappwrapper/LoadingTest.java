package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingTest extends AppTest {

    private LoadingActivity load(Intent intent) {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.loading_webview);
        // Firing onPageFinished for the local loading page by hand is what starts the fetch in
        // these tests.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/loading.html");
        return activity;
    }

    @Test
    public void startFetchesSavesConfigurationAndOpensMain() throws Exception {
        // The ID, TYPE and URL extras are expected unchanged on the intent for MainActivity.
        Intent intent = new Intent(app, LoadingActivity.class).putExtra("ID", "7").putExtra("TYPE", "news").putExtra("URL", "http://x/");
        LoadingActivity activity = load(intent);
        waitFor(activity::isFinishing);

        ConfigurationDto config = app.getMainConfiguration();
        assertEquals("Beispielschule", config.getAppName());
        assertEquals(Color.parseColor("#0ac805"), config.getProgressColor());
        assertNotNull(config.getLogo());
        assertTrue(new File(app.getFilesDir(), "appconfig.bin").exists());
        assertTrue(new File(app.getFilesDir(), "banner.png").exists());
        // The banner timestamp from the service is kept in the activity's preferences under
        // lastImageTs.
        assertEquals(1700000000L, activity.getPreferences(Context.MODE_PRIVATE).getLong("lastImageTs", 0));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("FIRST_VIEW", false));
        assertEquals("7", main.getStringExtra("ID"));
        assertEquals("news", main.getStringExtra("TYPE"));
        assertEquals("http://x/", main.getStringExtra("URL"));

        // Same timestamp again: the banner comes from the cache, not from the service.
        app.setMainConfiguration(null);
        // Overwrites banner.png with a 3 by 3 image, so a logo width of 3 proves the cached file
        // was used.
        try (FileOutputStream out = app.openFileOutput("banner.png", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LoadingActivity again = load(new Intent(app, LoadingActivity.class));
        waitFor(again::isFinishing);
        assertEquals(3, app.getMainConfiguration().getLogo().getWidth());
    }

    @Test
    public void failedServiceFallsBackToSavedConfiguration() throws Exception {
        // School id 2 makes the configuration load fail; with no saved file the page gets
        // showError(0).
        app.schulID = "2";
        LoadingActivity activity = load(new Intent(app, LoadingActivity.class));
        WebView webView = activity.findViewById(R.id.loading_webview);
        waitFor(() -> lastUrl(webView).contains("showError(0)"));

        ConfigurationDto saved = new ConfigurationDto();
        saved.setAppName("Gespeichert");
        // Written with ObjectOutputStream, the form the activity reads back when the service
        // fails.
        try (ObjectOutputStream os = new ObjectOutputStream(app.openFileOutput("appconfig.bin", Context.MODE_PRIVATE))) {
            os.writeObject(saved);
        }
        LoadingActivity offline = load(new Intent(app, LoadingActivity.class));
        WebView offlineView = offline.findViewById(R.id.loading_webview);
        // showError(1) means a saved configuration was found, and it is installed as the main
        // configuration.
        waitFor(() -> lastUrl(offlineView).contains("showError(1)"));
        assertEquals("Gespeichert", app.getMainConfiguration().getAppName());

        assertTrue(shadowOf(offlineView).getWebViewClient().shouldOverrideUrlLoading(offlineView, "hwom://offline"));
        assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }
}
