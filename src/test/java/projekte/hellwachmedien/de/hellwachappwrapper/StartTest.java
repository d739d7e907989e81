/*
 * Starts LoadingActivity as the launcher does and checks it shows the bundled loading page, a
 * "please wait..." title and school id "1".
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsLoadingPage() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.loading_webview);
        assertEquals("file:///android_asset/loading.html", lastUrl(webView));
        assertEquals(activity.getString(R.string.please_wait) + "...", activity.getTitle().toString());
        assertEquals("1", app.getSchulID());
    }
}
