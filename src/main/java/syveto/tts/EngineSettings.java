/*
 * Preference screen built from the shared preferences XML. Default values are applied first, and
 * the language entry is removed when the XML contains it.
 */
package syveto.tts;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class EngineSettings extends PreferenceActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("VxTTS_EngineSettings", "onCreate()");
		// With readAgain false, the defaults are applied only if they have not been applied
		// before, so stored user values stay as they are.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
		
		Preference preference = findPreference(getString(R.string.pref_language_key));
		if (preference != null)
			getPreferenceScreen().removePreference(preference);
	}
}
