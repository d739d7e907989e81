package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Facebook's login screen (a sign-in service, not rebuilt here): no login is had, so
 * it ends cancelled. A result with RESULT_OK carries the token under EXTRA_TOKEN.
 */
public class FacebookActivity extends Activity {

    public static final String EXTRA_TOKEN = "access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
