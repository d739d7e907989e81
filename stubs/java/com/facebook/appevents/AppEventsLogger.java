package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for Facebook's app events (an ad service, not rebuilt here): records nothing.
 */
public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
