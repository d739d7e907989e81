/*
 * Base class for the Robolectric tests: before each test it points the app's URL constants at a
 * local WebService that serves the files under stubs/server/data. It also offers helpers to start
 * activities, load the configuration, record WebView loads and wait on the main looper. The
 * service is created once and kept in a static field, so all tests of a run share it. The
 * constants are static too, so they are set again before every test.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.RestClient;
import stubserver.WebService;

/**
 * Shared test helper: points the started application at the stand-in web service and waits for
 * the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static so the server outlives each test instance; created on first use in pointAtStandIn.
     */
    protected static WebService service;

    protected HellwachApplication app;

    @Before
    public void pointAtStandIn() throws IOException {
        if (service == null) {
            service = new WebService(0, new File("stubs/server/data"));
        }
        Constants.WEBSERVICE_URL = service.getBase();
        // School pages live under mobile/app/start/ of the same base, so WEBSITE_URL + "1/" is the
        // start page of school 1.
        Constants.WEBSITE_URL = service.getBase() + "mobile/app/start/";
        Constants.MAIN_WEBSITE_URL = service.getBase();
        app = (HellwachApplication) RuntimeEnvironment.getApplication();
    }

    /** A server whose every answer breaks off after its first bytes, as a dropped network does. */
    protected static String droppedDownload() throws IOException {
        // Port 0 with the loopback address binds a free port reachable only from this machine.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    // Reads the request before replying so the client has sent it and waits for
                    // the answer.
                    client.getInputStream().read(new byte[8192]);
                    // Announces a chunked body, sends one 4-byte chunk "%PDF" and closes without
                    // the final zero-length chunk, so the reader sees the stream end mid-download.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n%PDF\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // Any I/O error ends the loop and with it the thread.
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        // The path ends in .pdf, which the PDF download route checked in WebviewMainClientTest
        // relies on.
        return "http://127.0.0.1:" + server.getLocalPort() + "/abbruch.pdf";
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted by background work between checks; the
            // short sleep gives other threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop so a timeout fails with "timed out" instead of
        // returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Loads the school's configuration from the stand-in, as LoadingActivity leaves it. */
    protected ConfigurationDto loadConfiguration(String layout) throws Exception {
        RestClient<ConfigurationDto> client = RestClient.getConfiguration(1);
        // execute runs the request here and now, so getEntity holds the configuration on the next
        // line.
        client.execute();
        ConfigurationDto config = client.getEntity();
        // The caller picks the layout: "1" gives the single main WebView, "2" adds the side-menu
        // WebView used in MainActivityTest.
        config.setAppLayout(layout);
        // The logo is set directly to a 4 by 2 bitmap instead of being fetched.
        config.setLogo(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        app.setMainConfiguration(config);
        return config;
    }

    protected Intent firstView() {
        // FIRST_VIEW marks the first screen of the app, where back must be pressed twice to leave.
        return new Intent(app, MainActivity.class).putExtra("FIRST_VIEW", true);
    }

    /** Puts a main WebView in place that keeps every URL it is given, in order. */
    protected static List<String> recordLoads(MainActivity activity) {
        List<String> urls = new ArrayList<>();
        // Replaces the field before the page calls into it; every URL, javascript: calls included,
        // is recorded before the normal load runs.
        activity.webview = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                urls.add(url);
                super.loadUrl(url);
            }
        };
        return urls;
    }

    protected MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static String lastUrl(WebView webView) {
        // The URL the shadow recorded from the last loadUrl call, not data loaded with
        // loadDataWithBaseURL.
        return shadowOf(webView).getLastLoadedUrl();
    }
}
