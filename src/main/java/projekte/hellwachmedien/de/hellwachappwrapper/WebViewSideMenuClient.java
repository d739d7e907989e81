/*
 * Handles navigation in the side-menu WebView: the menu page loads here, other site pages go to
 * the main webview, and all other links open in an outside app. After each page loads, it passes
 * the main view's URL to the menu and stops the refresh spinner.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;

public class WebViewSideMenuClient extends WebViewClient {

    private MainActivity mainActivity;

    private SwipeRefreshLayout swipeLayout;

    public WebViewSideMenuClient(MainActivity mainActivity, SwipeRefreshLayout swipeLayout) {
        this.mainActivity = mainActivity;
        this.swipeLayout = swipeLayout;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String myUrl) {
        Log.d("MYTAG", myUrl);
        // Only the side menu URL stays in this view; returning false lets the WebView load it
        // itself.
        if (myUrl.startsWith(Constants.WEBSITE_URL) && myUrl.endsWith("/sidemenu/")) {
            return false;
        } else if (myUrl.startsWith(Constants.WEBSITE_URL)) {
            // Recorded so that onPageFinished can pass the current page to the menu's setMenu
            // script.
            mainActivity.myUrl = myUrl;
            //Override Klick auf Menu URL
            mainActivity.webview.loadUrl(myUrl);
            return true;
        } else {
            // Externe Links in einer anderen App öffnen
            Uri uri = Uri.parse(myUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Without an app for the link only a toast is shown; true is still returned, so
                // this view never loads it.
                Toast.makeText(mainActivity, "Fehler URL :" + myUrl, Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        view.scrollTo(1, 0);
        view.scrollTo(0, 0);

        // Ruft nach dem Laden der Seite die Methode setMenu auf, um die aktuelle URL zu setzen
        String escapedUrl = String.valueOf(mainActivity.myUrl).replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are escaped before quotes so the URL stays inside the single-quoted script
        // string: it's becomes it\'s, and a null myUrl is passed as "null".
        view.loadUrl("javascript:try{setMenu('" + escapedUrl + "');}catch(err){}");
        // Refresh-Anzeige auf jeden Fall ausblenden
        swipeLayout.setRefreshing(false);

    }
}
