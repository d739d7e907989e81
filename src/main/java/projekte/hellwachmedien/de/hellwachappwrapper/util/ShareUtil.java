/*
 * Builds a plain-text send intent that carries a link and its title, and shows the system chooser
 * for it.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.util;

import android.app.Activity;
import android.content.Intent;

import projekte.hellwachmedien.de.hellwachappwrapper.R;

/**
 * Hands a link with its title to another app.
 */
public class ShareUtil {

    /**
     * The activity both supplies the chooser caption and starts the chooser, so it must be a
     * running activity.
     */
    public static void share(String url, String titel, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, titel);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.teilen)));
    }
}
