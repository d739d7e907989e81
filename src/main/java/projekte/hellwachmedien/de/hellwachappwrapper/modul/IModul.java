/*
 * Declares a module's three hooks: a URL check against a WebView, an action run on MainActivity,
 * and an activity-result handler returning a boolean.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.modul;

import android.content.Intent;
import android.webkit.WebView;

import projekte.hellwachmedien.de.hellwachappwrapper.MainActivity;

public interface IModul {

    boolean overrideUrl(WebView webView, String url);

    void doOverride(MainActivity activity);

    boolean onActivityResult(int requestCode, int resultCode, Intent intent, MainActivity mainActivity);
}
