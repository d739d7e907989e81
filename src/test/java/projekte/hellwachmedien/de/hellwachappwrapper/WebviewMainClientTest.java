/*
 * Checks the main WebView client of MainActivity with layout 1 loaded. Links of the school site
 * open in a new MainActivity with the old URL and color; downloads, music, video, PDFs and other
 * sites go to other apps; login and site pages stay in the WebView. onPageFinished sends a fixed
 * set of JavaScript calls to the page. Load errors show an error page, offer saved offline pages,
 * or load the saved start page when there is no network.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import projekte.hellwachmedien.de.hellwachappwrapper.util.PushUtil;
import projekte.hellwachmedien.de.hellwachappwrapper.util.SyncUtil;

public class WebviewMainClientTest extends AppTest {

    private MainActivity ma;
    private WebViewClient client;
    private String page;

    @Before
    public void startMain() throws Exception {
        loadConfiguration("1");
        ma = startMain(new Intent(app, MainActivity.class).putExtra("COLOR", "#112233"));
        client = shadowOf(ma.getWebview()).getWebViewClient();
        page = Constants.WEBSITE_URL + "1/";
    }

    /**
     * Requires that the client handled the link and returns the activity it started.
     */
    private Intent route(String url) {
        assertTrue(client.shouldOverrideUrlLoading(ma.getWebview(), url));
        return shadowOf(ma).getNextStartedActivity();
    }

    @Test
    public void linksAreRouted() throws Exception {
        // A subpage opens a new MainActivity; OLDURL is the start page shown now and COLOR is
        // passed on.
        Intent site = route(page + "infos/");
        assertEquals(MainActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(page + "infos/", site.getStringExtra("URLTOLOAD"));
        assertEquals(page, site.getStringExtra("OLDURL"));
        assertEquals("#112233", site.getStringExtra("COLOR"));

        // downloadname is cut to its last path part, so "a/../b/plan.pdf" gives the title
        // plan.pdf, and the downloads screen opens.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, route(Constants.MAIN_WEBSITE_URL + "download/?downloadname=a/../b/plan.pdf").getAction());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) ma.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals("plan.pdf", shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getTitle().toString());
        // ".." leaves no usable name, so the request title falls back to failure.bin.
        route(Constants.MAIN_WEBSITE_URL + "download/?downloadname=..");
        assertEquals("failure.bin", shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getTitle().toString());

        Intent music = route(Constants.MAIN_WEBSITE_URL + "general/?typ=music&url=" + URLEncoder.encode("http://radio.example/live/listen.pls", "UTF-8"));
        assertEquals("audio/*", music.getType());
        assertEquals("http://radio.example/live/", music.getDataString());

        // An .mp4 under profiles/ opens as video/mp4.
        Intent video = route(Constants.MAIN_WEBSITE_URL + "profiles/1/dokumente/film.mp4");
        assertEquals("video/mp4", video.getType());

        // Other sites open through an intent whose data is the link.
        assertEquals(Uri.parse("https://example.org/a"), route("https://example.org/a").getData());
    }

    @Test
    public void pdfIsDownloadedAndOpenedThroughFileProvider() throws Exception {
        String pdf = Constants.MAIN_WEBSITE_URL + "profiles/1/dokumente/plan.pdf";
        assertTrue(client.shouldOverrideUrlLoading(ma.getWebview(), pdf));
        // Without storage permission the PDF route first asks for WRITE_EXTERNAL_STORAGE.
        waitFor(() -> shadowOf(ma).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(ma).getLastRequestedPermission().requestedPermissions[0]);

        // Clears whatever the first attempt started, so the next check sees only the viewer.
        shadowOf(ma).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(client.shouldOverrideUrlLoading(ma.getWebview(), pdf));
        // With the permission the file is downloaded in the background and opened by a content URI
        // from the app's FileProvider, whose authority ends in .fileprovider.
        waitFor(() -> shadowOf(ma).peekNextStartedActivity() != null);
        Intent open = shadowOf(ma).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertEquals("content", open.getData().getScheme());
        assertTrue(open.getData().getAuthority().endsWith(".fileprovider"));

        // A download cut off mid-body shows pdf_error, removes the partial abbruch.pdf from the
        // external files dir and opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(ma.getWebview(), droppedDownload()));
        waitFor(() -> ma.getString(R.string.pdf_error).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !new File(ma.getExternalFilesDir(null), "abbruch.pdf").exists());
        assertNull(shadowOf(ma).getNextStartedActivity());
    }

    @Test
    public void pagesOfTheSiteAndLoginStayInWebView() {
        WebView view = ma.getWebview();
        for (String url : new String[] {page, page + "?code=1", "https://m.facebook.com/dialog/oauth?x=1",
                "https://www.facebook.com/dialog/oauth", Constants.MAIN_WEBSITE_URL + "communityredirect/x",
                page + "communitylogin/"}) {
            // Start page, ?code= callback, the two oauth dialogs, communityredirect and
            // communitylogin all return false, so the WebView loads them itself.
            assertFalse(url, client.shouldOverrideUrlLoading(view, url));
        }
        assertNull(shadowOf(ma).getNextStartedActivity());
        // close_popup of the login plugin is handled by loading the start page again.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.facebook.com/plugins/close_popup.php"));
        assertEquals(page, lastUrl(view));
    }

    @Test
    public void pageFinishedCallsIntoPage() {
        // The registration id "tok" saved in the push preferences is expected in #myDeviceToken.
        PushUtil.getGCMPreferences(app).edit().putString("registration_id", "tok").putInt("appVersion", 1).commit();
        List<String> loads = recordLoads(ma);
        // For a subpage every listed call is loaded, and refreshing stops.
        client.onPageFinished(ma.getWebview(), page + "infos/");
        String all = String.join("\n", loads);
        for (String call : new String[] {"HTMLOUT.setTitel(document.title)", "HTMLOUT.addShareURL(", "$('#myDeviceToken').val('tok')",
                "$('#myDevice').val('ANDROID')", "HTMLOUT.addKalendar(", "HTMLOUT.checkRefresh(", "HTMLOUT.checkGeolocation(",
                "HTMLOUT.checkSync(document.getElementById('showSync').textContent,'" + page + "infos/')",
                "HTMLOUT.checkSyncStart(", "showNothing()", "appLoaded()"}) {
            assertTrue(call, all.contains(call));
        }
        assertFalse(ma.getPullToRefreshView().isRefreshing());

        loads.clear();
        // When the finished URL equals startSeitenUrl, setTitel is not called and the title stays
        // empty.
        ma.startSeitenUrl = page;
        client.onPageFinished(ma.getWebview(), page);
        assertFalse(String.join("\n", loads).contains("setTitel"));
        assertEquals("", ma.getTitle().toString());
    }

    @Test
    public void loadErrorShowsErrorPageOrSavedCopy() throws Exception {
        WebView view = ma.getWebview();
        // With no saved pages the error page shows the message, the code in brackets and the
        // failed URL, without the offline link.
        client.onReceivedError(view, 404, "Not Found", page);
        String error = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(error.contains("Not Found (404)"));
        assertTrue(error.contains(page + "</span>"));
        assertFalse(error.contains("Offline Inhalte"));

        // Once a saved HTML page exists, the error page offers "Offline Inhalte".
        Files.write(SyncUtil.getFile("HTML", "infos.html", ma).toPath(), "infos".getBytes());
        client.onReceivedError(view, -2, "Keine Verbindung", page);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Offline Inhalte"));

        File saved = SyncUtil.getFile("HTML", "index.html", ma);
        Files.write(saved.toPath(), "start".getBytes());
        // With no active network and a saved index.html, the saved start page is loaded from its
        // file instead.
        shadowOf((ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.onReceivedError(view, -2, "Keine Verbindung", page);
        assertEquals("file:///" + saved.getAbsolutePath(), lastUrl(view));
    }
}
