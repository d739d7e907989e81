/*
 * Calls the methods of MyJavaScriptInterface, the object the main page reaches as HTMLOUT, and
 * checks their effect on MainActivity. Covered are share and calendar data, title, color, the
 * refresh switch, the keyboard and offline saving of pages. The location flow is followed from the
 * permission request to the JavaScript calls that hand the coordinates to the page.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import projekte.hellwachmedien.de.hellwachappwrapper.util.SyncUtil;

public class MyJavaScriptInterfaceTest extends AppTest {

    /**
     * Both location permissions, in the order passed to onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private MainActivity ma;
    private MyJavaScriptInterface page;

    @Before
    public void startMain() {
        ma = startMain(new Intent(app, MainActivity.class));
        // The same object the WebView registered under HTMLOUT, so its calls act on this activity.
        page = (MyJavaScriptInterface) shadowOf(ma.getWebview()).getJavascriptInterface("HTMLOUT");
    }

    @Test
    public void pageCallsChangeMainScreen() {
        page.addShareURL("https://example.org/a", "Artikel");
        assertTrue(ma.showShare);
        assertEquals("https://example.org/a", ma.url);
        page.addKalendar("2026-12-21 08:00:00.0", "2026-12-21 12:00:00.0", "Aula", "Feier");
        assertTrue(ma.showAdd);
        assertEquals("Aula", ma.ort);
        assertEquals("Feier", ma.titel);

        page.setTitel("Seite");
        // After setUseTitle(false), later page titles are ignored and the first one stays.
        ma.setUseTitle(false);
        page.setTitel("Andere");
        assertEquals("Seite", ma.getTitle().toString());

        page.setColor("#ff0000");
        // Only the first color is kept; a later call does not replace it.
        page.setColor("#00ff00");
        assertEquals("#ff0000", ma.getRgbCode());

        // "true" turns pull-to-refresh off, "false" turns it on again.
        page.checkRefresh("true");
        assertFalse(ma.getPullToRefreshView().isEnabled());
        page.checkRefresh("false");
        assertTrue(ma.getPullToRefreshView().isEnabled());

        page.androidFocus();
        assertTrue(shadowOf((InputMethodManager) ma.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        String start = Constants.WEBSITE_URL + "1/";
        // checkSync with "true" saves that page as infos.html; checkSyncStart saves the start page
        // as index.html and shows the sync item.
        page.checkSync("true", start + "infos/");
        page.checkSyncStart("true", start);
        assertTrue(ma.showSync);
        waitFor(() -> SyncUtil.getFile("HTML", "index.html", ma).length() > 0);
        assertTrue(SyncUtil.getFile("HTML", "infos.html", ma).length() > 0);
    }

    @Test
    public void geolocationAsksThenSendsLocationToPage() {
        // "1" asks for location permission with TAG_CODE_PERMISSION_LOCATION.
        page.checkGeolocation("1");
        assertEquals(MainActivity.TAG_CODE_PERMISSION_LOCATION, shadowOf(ma).getLastRequestedPermission().requestCode);

        // Denied results give a toast and no location updates.
        ma.onRequestPermissionsResult(MainActivity.TAG_CODE_PERMISSION_LOCATION, LOCATION, new int[] {-1, -1});
        assertEquals("Ortungsdienste nicht erlaubt", ShadowToast.getTextOfLatestToast());

        // The grant is also made on the shadow application so the activity's own permission checks
        // pass.
        shadowOf(app).grantPermissions(LOCATION);
        ma.onRequestPermissionsResult(MainActivity.TAG_CODE_PERMISSION_LOCATION, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Recording starts after the grant, so only the calls caused by the location are captured.
        List<String> loads = recordLoads(ma);
        // Built for ma.provider, the provider the activity listens on, so the simulated fix
        // reaches its listener.
        Location location = new Location(ma.provider);
        location.setLatitude(50.5);
        location.setLongitude(7.25);
        shadowOf((LocationManager) ma.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(() -> loads.size() == 3);
        // Latitude and longitude are written into #myLat and #myLng before loadGeolocation() runs.
        assertEquals(List.of("javascript:$('#myLat').val(50.5)", "javascript:$('#myLng').val(7.25)", "javascript:loadGeolocation()"), loads);
    }
}
