package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import stubserver.WebService;

/**
 * Shared test helper: points the started application at the stand-in web service and waits for
 * the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static WebService service;

    protected HellwachApplication app;

    @Before
    public void pointAtStandIn() throws IOException {
        if (service == null) {
            service = new WebService(0, new File("stubs/server/data"));
        }
        Constants.WEBSERVICE_URL = service.getBase();
        Constants.WEBSITE_URL = service.getBase() + "mobile/app/start/";
        Constants.MAIN_WEBSITE_URL = service.getBase();
        app = (HellwachApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
