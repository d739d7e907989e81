package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase (Google's push server, not reachable here): nothing to set up.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
