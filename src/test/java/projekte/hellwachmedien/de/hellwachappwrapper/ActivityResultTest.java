/*
 * Checks how MainActivity handles the results of screens it starts for a result: a QR scan, the
 * file chooser and the Facebook login. Each test triggers the request through the main WebView's
 * client or chrome client. It then takes the started intent from the shadow activity and feeds a
 * result back with receiveResult. The activity is started with a COLOR extra, which the tests
 * expect to travel on to the screens it opens next.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;

public class ActivityResultTest extends AppTest {

    private MainActivity ma;
    private ShadowActivity shadow;

    @Before
    public void startMain() {
        // The color "#112233" is checked later on the intent opened after a scanned link, proving
        // the color is passed along.
        ma = startMain(new Intent(app, MainActivity.class).putExtra("COLOR", "#112233"));
        shadow = shadowOf(ma);
    }

    /** Follows a link of the page and returns what the app started for a result. */
    private Intent follow(String url) {
        WebView view = ma.getWebview();
        // shouldOverrideUrlLoading must return true, meaning the client handled the link itself
        // instead of letting the WebView load it; only then is a for-result start expected.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // getNextStartedActivityForResult removes the entry it returns, so each call to follow
        // consumes one started request.
        return shadow.getNextStartedActivityForResult().intent;
    }

    @Test
    public void qrCodeScanOpensLinkOrShowsText() {
        Intent scan = follow("hwqr://scan");
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // Building CaptureActivity from that intent shows the intent leads to a scanner screen
        // with a barcode view.
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertTrue(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);

        // A result that is a URL opens a new MainActivity with URLTOLOAD and OLDURL both set to it
        // and the color carried over.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.org/qr"));
        Intent opened = shadow.getNextStartedActivity();
        assertEquals("https://example.org/qr", opened.getStringExtra("URLTOLOAD"));
        assertEquals("https://example.org/qr", opened.getStringExtra("OLDURL"));
        assertEquals("#112233", opened.getStringExtra("COLOR"));

        // Text that is not a link is shown as a toast prefixed with "Ergebnis: ".
        shadow.receiveResult(follow("hwqr://scan"), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Raum 12"));
        assertEquals("Ergebnis: Raum 12", ShadowToast.getTextOfLatestToast());
        // A cancelled scan starts the scanner again, so the next started activity has the same
        // scan action.
        shadow.receiveResult(follow("hwqr://scan"), Activity.RESULT_CANCELED, null);
        assertEquals(scan.getAction(), shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void fileChooserGivesPickedFileOrPhotoOrNothing() throws Exception {
        List<Object> received = new ArrayList<>();
        WebView view = ma.getWebview();
        // received::add serves as the ValueCallback, so each answer, including null, is appended
        // to received in call order.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, null);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // The chooser wraps a picker for any type and offers camera capture as its first extra
        // intent.
        assertEquals("*/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picked = Uri.parse("content://dokumente/1");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked content URI comes back to the page as a one-element array.
        assertEquals(picked, ((Uri[]) received.get(0))[0]);

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, null);
        chooser = shadow.getNextStartedActivityForResult().intent;
        // A result with null data is taken as a camera photo and answered with the URI of
        // mCaptureImageFile, which is created here so that file exists.
        assertTrue(ma.mCaptureImageFile.createNewFile());
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(ma.mCaptureImageFile), ((Uri[]) received.get(1))[0]);

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still calls the callback, with null, as the third entry.
        assertNull(received.get(2));
    }

    @Test
    public void facebookLoginLoadsPageWithToken() {
        // A graph.facebook.com oauth link is not loaded in the WebView but opens FacebookActivity
        // for a result.
        Intent login = follow("https://graph.facebook.com/oauth/authorize?client_id=1");
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // about:blank marks the page, so the check after the cancel shows that nothing else was
        // loaded.
        ma.getWebview().loadUrl("about:blank");
        shadow.receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("about:blank", lastUrl(ma.getWebview()));

        login = follow("https://graph.facebook.com/oauth/authorize?client_id=1");
        shadow.receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_TOKEN, "fb-token"));
        // On success the token is appended as the fbtoken parameter to the school page, which is
        // WEBSITE_URL plus "1/".
        assertEquals(ma.getMyUrl() + "?fbtoken=fb-token", lastUrl(ma.getWebview()));
        assertEquals(Constants.WEBSITE_URL + "1/", ma.getMyUrl());
    }
}
