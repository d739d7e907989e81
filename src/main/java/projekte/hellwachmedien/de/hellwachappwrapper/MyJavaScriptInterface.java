/*
 * Bridges the web page to the native activity: each method marked for JavaScript is called from
 * the page's script and posts its work to the UI thread via runOnUiThread. On the UI thread it
 * writes flags and values into fields of the shared MainActivity, or calls that activity's views
 * and services. The menu-related calls set a show flag plus the data the item needs, then call
 * invalidateOptionsMenu so the options menu is rebuilt. Each method wraps both the posting and the
 * posted work in try/catch and only logs failures, so no exception reaches the page's script.
 * Posted tasks run in the order the UI thread takes them, so a later call overwrites fields set by
 * an earlier one.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import projekte.hellwachmedien.de.hellwachappwrapper.util.SyncUtil;

/**
 * JS Interface, welches die Methoden die vom View aus aufgerufen werden dürfen bereitstellt
 */
public class MyJavaScriptInterface {

    /**
     * The single activity every call writes into; all reads and writes of its fields happen inside
     * tasks posted with runOnUiThread.
     */
    private MainActivity mainActivity;

    /** Instantiate the interface and set the context */
    public MyJavaScriptInterface(MainActivity aMainActivity) {
        mainActivity = aMainActivity;
    }

    /**
     * Stores the link and title to share and turns on the share menu item; titel is the same field
     * addKalendar writes, so whichever call runs last sets it.
     */
    @JavascriptInterface
    public void addShareURL(final String aUrl, final String aTitel) {
        // This outer catch covers failures in posting the task itself, while the inner catch
        // covers errors thrown when it later runs on the UI thread.
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mainActivity.showShare = true;
                        mainActivity.url = aUrl;
                        mainActivity.titel = aTitel;
                        mainActivity.invalidateOptionsMenu();
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Zeigt den Sync-Menüpunkt an und startet die Synchronisation der Infos.
     */
    @JavascriptInterface
    public void checkSync(final String sync, final String url) {
        // Shows the sync item and syncs the given url under the key "infos"; checkSyncStart uses
        // "index" instead and leaves the menu unchanged.
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mainActivity.showSync = true;
                        mainActivity.invalidateOptionsMenu();
                        SyncUtil.syncStart(url, "infos", mainActivity);
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Synchronisiert
     */
    @JavascriptInterface
    public void checkSyncStart(final String sync, final String url) {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The sync value is only logged here; the sync itself depends on url
                        // alone.
                        Log.d("MYTAG", "sync: " + sync);
                        SyncUtil.syncStart(url, "index", mainActivity);
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Merkt einen Termin für den Kalender vor und zeigt den Menüpunkt zum Hinzufügen an.
     */
    @JavascriptInterface
    public void addKalendar(final String aVon, final String aBis, final String aOrt,
            final String aTitel) {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Start, end, place and title are stored exactly as given, without
                        // parsing; a later addShareURL replaces titel again.
                        mainActivity.showAdd = true;
                        mainActivity.von = aVon;
                        mainActivity.bis = aBis;
                        mainActivity.titel = aTitel;
                        mainActivity.ort = aOrt;
                        mainActivity.invalidateOptionsMenu();
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Legt den Titel der Activity fest, sofern Titel verwendet werden.
     */
    @JavascriptInterface
    public void setTitel(final String aTitel) {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // When useTitle is false the call has no effect.
                        if (mainActivity.useTitle) {
                            mainActivity.setTitle(aTitel);
                        }
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Toggles the soft keyboard rather than only opening it, so if the keyboard is already shown
     * this call hides it.
     */
    @JavascriptInterface
    public void androidFocus() {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        Log.d("MYTAG", String.valueOf(imm));
                        // getSystemService may return null, in which case nothing is toggled.
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Methode um an die Main Acitvity einen Farbwert zu übergeben, falls noch keiner gesetzt ist.
     */
    @JavascriptInterface
    public void setColor(String rgb) {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Only the first non-empty value is kept: setColor("") leaves rgbCode
                        // null, setColor("#fff") then sets it, and a later setColor("#000") is
                        // ignored.
                        if (mainActivity.rgbCode == null) {
                            if (rgb != null && !("".equals(rgb))) {
                                mainActivity.rgbCode = rgb;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Schaltet Pull to Refresh ab, wenn noRefresh "true" ist, sonst an.
     */
    @JavascriptInterface
    public void checkRefresh(final String noRefresh) {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The match is exact and case-sensitive: only "true" disables pulling,
                        // while "TRUE", "false" or null all enable it.
                        if ("true".equals(noRefresh)) {
                            mainActivity.getPullToRefreshView().setEnabled(false);
                        } else {
                            mainActivity.getPullToRefreshView().setEnabled(true);
                        }
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

    /**
     * Versucht die Geolocation zu aktivieren.
     */
    @JavascriptInterface
    public void checkGeolocation(final String geolocationActive) {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Accepts "1" in any letter case, and does nothing while the activity has
                        // no location manager.
                        if ("1".equalsIgnoreCase(geolocationActive) && mainActivity.locationManager != null) {
                            Log.d("MYTAG", "activate Location");
                            Criteria criteria = new Criteria();
                            // With enabledOnly set to false, the best provider is chosen even if
                            // it is currently switched off.
                            mainActivity.provider = mainActivity.locationManager.getBestProvider(criteria, false);

                            // Permission is requested only when neither fine nor coarse location
                            // is granted; either one is enough to start updates.
                            if (ActivityCompat.checkSelfPermission(mainActivity,
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mainActivity,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Log.d("MYTAG", "request Location");
                                // The answer arrives in the activity under
                                // TAG_CODE_PERMISSION_LOCATION; no updates are started on this
                                // path.
                                mainActivity.requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                        MainActivity.TAG_CODE_PERMISSION_LOCATION);
                            } else {
                                // Updates go to the activity as listener, with a minimum interval
                                // of 400 ms and a minimum distance of 1 m between them.
                                mainActivity.locationManager.requestLocationUpdates(mainActivity.provider, 400, 1, mainActivity);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("MYTAG", "error", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("MYTAG", "error", ex);
        }
    }

}
