package syveto.tts;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The engine's settings, with a preferred-voice list for each language and language-country key
 * of the running service's voices; TtsService reads the chosen full voice key back under that key.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_language_key));

		// Full voice keys ("eng-USA-anna") are grouped under "eng" and "eng-USA".
		Map<String, List<String>> voices = new TreeMap<String, List<String>>();
		for (String language : TtsService.getAvailableLanguages()) {
			// Keys of eight characters or fewer, such as "eng" or "eng-USA", carry no voice name
			// and are skipped.
			if (language.length() <= 8)
				continue;
			// "eng-USA-anna" is listed under both "eng" and "eng-USA".
			for (String key : new String[] { language.substring(0, 3), language.substring(0, 7) }) {
				if (!voices.containsKey(key))
					voices.put(key, new ArrayList<String>());
				voices.get(key).add(language);
			}
		}

		// A TreeMap adds the lists in key order, so "eng" comes before "eng-GBR".
		for (Map.Entry<String, List<String>> entry : voices.entrySet()) {
			String[] values = entry.getValue().toArray(new String[0]);
			String[] labels = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				// Details are keyed by the part after the first eight characters, e.g. "anna".
				Object detail = TtsService.voiceDetails.get(values[i].substring(8));
				labels[i] = detail == null ? values[i] : values[i] + " (" + detail + ")";
			}

			ListPreference list = new ListPreference(getActivity());
			list.setKey(entry.getKey());
			list.setTitle(entry.getKey());
			list.setEntries(labels);
			list.setEntryValues(values);
			category.addPreference(list);
		}
	}
}
