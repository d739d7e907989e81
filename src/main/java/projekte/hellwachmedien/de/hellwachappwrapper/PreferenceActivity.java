package projekte.hellwachmedien.de.hellwachappwrapper;

import android.os.Bundle;

/**
 * Settings screen; MainActivity listens to the changes of its values.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
    }
}
