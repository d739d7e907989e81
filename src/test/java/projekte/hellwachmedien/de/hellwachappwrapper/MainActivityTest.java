/*
 * Checks MainActivity with a loaded configuration. Layout "1" shows the school start page in one
 * WebView; layout "2" adds a side-menu WebView whose links are routed into the main view or out to
 * other apps. Pull-to-refresh reloads the start page, or goes back to LoadingActivity when the
 * configuration is missing or has no app name. Also covered are the double press needed to leave
 * the first screen and each action of the options menu.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import projekte.hellwachmedien.de.hellwachappwrapper.util.SyncUtil;

public class MainActivityTest extends AppTest {

    private static void refresh(MainActivity ma) {
        // Reaches the listener of SwipeRefreshLayout through its internal field mListener by
        // reflection, since the widget offers no public way to fire a refresh.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(ma.getPullToRefreshView(), "mListener").onRefresh();
    }

    @Test
    public void mainScreenShowsSchoolPage() throws Exception {
        ConfigurationDto config = loadConfiguration("1");
        // Only onCreate runs here, so the checks see the state right after creation.
        MainActivity ma = Robolectric.buildActivity(MainActivity.class, firstView()).create().get();

        String page = Constants.WEBSITE_URL + "1/";
        // The start page is WEBSITE_URL plus the school id, here "1/".
        assertEquals(page, lastUrl(ma.getWebview()));
        assertEquals(config.getBackgroundColor(), shadowOf(ma.getWebview()).getBackgroundColor());
        assertEquals("", ma.getTitle().toString());
        // The school id is saved as an int under meineschule in the MAIN preferences.
        assertEquals(1, ma.getSharedPreferences("MAIN", Context.MODE_PRIVATE).getInt("meineschule", -1));
        assertTrue(shadowOf(ma.getWebview()).getJavascriptInterface("HTMLOUT") instanceof MyJavaScriptInterface);
        // The refresh indicator is on while the first page loads.
        assertTrue(ma.getPullToRefreshView().isRefreshing());
        // Mixed content compatibility mode lets an https page load some http content.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, ma.getWebview().getSettings().getMixedContentMode());

        ma.getWebview().loadUrl("about:blank");
        // A refresh reloads the start page, not the page currently shown.
        refresh(ma);
        assertEquals(page, lastUrl(ma.getWebview()));

        // A null app name counts as an unusable configuration, so refresh starts LoadingActivity;
        // the same happens with no configuration at all.
        config.setAppName(null);
        refresh(ma);
        assertEquals(LoadingActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
        app.setMainConfiguration(null);
        refresh(ma);
        assertEquals(LoadingActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sideMenuLoadsMenuAndRoutesItsLinks() throws Exception {
        ConfigurationDto config = loadConfiguration("2");
        MainActivity ma = Robolectric.buildActivity(MainActivity.class, firstView()).create().get();

        WebView menu = ma.getsWebview();
        assertNotNull(ma.findViewById(R.id.swipe_container));
        // Layout 2 loads sidemenu/ of the school into the second WebView while the main view loads
        // the configured start URL.
        assertEquals(Constants.WEBSITE_URL + "1/sidemenu/", lastUrl(menu));
        assertEquals(config.getStartUrl(), lastUrl(ma.getWebview()));

        String infos = Constants.WEBSITE_URL + "1/infos/";
        // A school page tapped in the menu loads in the main view and becomes the current URL.
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, infos));
        assertEquals(infos, lastUrl(ma.getWebview()));
        assertEquals(infos, ma.getMyUrl());
        // Other web links are handed to another app through an intent whose data is the link.
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, "https://example.org/"));
        assertEquals("https://example.org/", shadowOf(ma).getNextStartedActivity().getDataString());
        // checkActivities(true) makes starting an intent that no activity handles fail, so the
        // tel: link reaches the app's error toast "Fehler URL :" plus the link.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, "tel:0123"));
        assertEquals("Fehler URL :tel:0123", ShadowToast.getTextOfLatestToast());

        // The home button opens the sliding menu.
        ma.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        View behind = (View) ma.getSlidingMenu().getMenu().getParent();
        assertEquals(View.VISIBLE, behind.getVisibility());
        // When the main page finishes, the menu is told the current URL through setMenu, wrapped
        // in try/catch so a menu page without it raises nothing, and the menu closes.
        shadowOf(ma.getWebview()).getWebViewClient().onPageFinished(ma.getWebview(), infos);
        assertEquals("javascript:try{setMenu('" + infos + "');}catch(err){}", lastUrl(menu));
        assertEquals(View.GONE, behind.getVisibility());
    }

    @Test
    public void backLeavesFirstScreenOnlyOnSecondPressWithinTwoSeconds() throws Exception {
        loadConfiguration("1");
        MainActivity first = startMain(firstView());
        // On the first screen a single back press only shows a toast.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        assertEquals("erneut klicken zum Verlassen der App", ShadowToast.getTextOfLatestToast());
        // After 2.1 seconds the earlier press no longer counts, so the next press again only warns
        // and a third press within the window finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        first.onBackPressed();
        assertFalse(first.isFinishing());
        first.onBackPressed();
        assertTrue(first.isFinishing());

        // Without FIRST_VIEW one back press finishes at once.
        MainActivity later = startMain(new Intent(app, MainActivity.class));
        later.onBackPressed();
        assertTrue(later.isFinishing());
    }

    @Test
    public void optionsMenuRunsOnlyTheTappedAction() {
        MainActivity ma = startMain(new Intent(app, MainActivity.class));
        // The three flags are set directly to show every item.
        ma.showShare = ma.showAdd = ma.showSync = true;
        RoboMenu menu = new RoboMenu(ma);
        ma.onCreateOptionsMenu(menu);
        // Four entries: share, add to calendar, sync third, then the settings item.
        assertEquals(4, menu.size());
        assertEquals(ma.getString(R.string.sync), menu.getItem(2).getTitle().toString());
        ma.url = "https://example.org/a";
        ma.titel = "Artikel";
        ma.von = "2026-12-21 08:00:00.0";
        ma.bis = "2026-12-21 12:00:00.0";
        ma.ort = "Aula";

        ma.onOptionsItemSelected(menu.getItem(0));
        // Share goes through a chooser whose wrapped intent carries the URL as text and the title
        // as subject; nothing else starts and no progress dialog shows.
        Intent share = shadowOf(ma).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/a", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Artikel", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(shadowOf(ma).getNextStartedActivity());
        assertFalse(ma.pd.isShowing());

        ma.onOptionsItemSelected(menu.getItem(1));
        Intent event = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Aula", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The calendar entry uses ACTION_EDIT with the place, and end minus begin is the four
        // hours between von and bis.
        assertEquals(4 * 3600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertNull(shadowOf(ma).getNextStartedActivity());
        assertFalse(ma.pd.isShowing());
        // A von that cannot be parsed starts nothing.
        ma.von = "kein Datum";
        ma.onOptionsItemSelected(menu.getItem(1));
        assertNull(shadowOf(ma).getNextStartedActivity());

        // Sync shows the progress dialog and starts no activity; the download runs in the
        // background, tracked by plan.pdf appearing under DOCUMENT.
        ma.onOptionsItemSelected(menu.getItem(2));
        assertTrue(ma.pd.isShowing());
        assertNull(shadowOf(ma).getNextStartedActivity());
        waitFor(() -> SyncUtil.getFile("DOCUMENT", "plan.pdf", ma).exists());

        // The last item opens the settings screen.
        ma.onOptionsItemSelected(menu.getItem(3));
        assertEquals(PreferenceActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
    }
}
