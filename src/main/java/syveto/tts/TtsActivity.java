/*
 * Answers the two framework queries for a TTS engine, voice-data check and sample text, by setting
 * a result and finishing right away. Voices come from a native call that receives the same
 * parameter string the engine is built with. That string is produced by the static
 * buildEngineParams.
 */
package syveto.tts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.TreeSet;

public class TtsActivity extends Activity {
	
	/**
	 * Produces a string such as "library=<dataDir>/lib/lib<name>.so dataPath=<folder>". The data
	 * folder comes from preferences and defaults to external storage plus the path resource.
	 */
	public static String buildEngineParams(Context context) {

		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		defaultPath += context.getString(R.string.path_value);
		String dataPath = prefs.getString(context.getString(R.string.path_key), defaultPath);
		
		String params = String.format(
				"library=%s dataPath=%s",
				String.format("%s/lib/lib%s.so", context.getApplicationInfo().dataDir, context.getString(R.string.library)),
				dataPath
		);
		
		// Below Ice Cream Sandwich, the engine settings also travel in the string: floats are
		// rounded, so a volume of 72.6 is sent as 73, and logText becomes 1 or 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int volume = Math.round(prefs.getFloat(context.getString(R.string.volume_key), Float.parseFloat(context.getString(R.string.volume_value))));
			int rate = Math.round(prefs.getFloat(context.getString(R.string.rate_key), Float.parseFloat(context.getString(R.string.rate_value))));
			int pitch = Math.round(prefs.getFloat(context.getString(R.string.pitch_key), Float.parseFloat(context.getString(R.string.pitch_value))));
			Boolean logText = prefs.getBoolean(context.getString(R.string.log_text_key), false);
			
			params += String.format(
					" volume=%d rate=%d pitch=%d logText=%d",
					volume,
					rate,
					pitch,
					logText ? 1 : 0
			);
		}
		
		return params;
	}
	
	private void sendSampleText() {
		Intent returnData = new Intent();

		returnData.putExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT, getString(R.string.sampleText));
	    // Returns the sample text, using LANG_AVAILABLE as the result code.
	    setResult(TextToSpeech.LANG_AVAILABLE, returnData);
	}

	private void replyAvailableVoices() {
		Intent returnData = new Intent();

		ArrayList availList = collectAvailableVoices();
		// The unavailable list is always empty. The check passes exactly when at least one voice
		// is found.
		ArrayList unavailList = new ArrayList();

		returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, availList);
		returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, unavailList);

		int code = availList.size() > 0 ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS : TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL;
		setResult(code, returnData);
	}
	
	private ArrayList collectAvailableVoices() {

		// The native method getAvailableLanguages is declared in this class, so its library has to
		// be loaded before the first call.
		System.loadLibrary(getString(R.string.proxy));
		String availableLanguages = getAvailableLanguages(buildEngineParams(this));
		if (availableLanguages == null)
			return new ArrayList();

		TreeSet set = new TreeSet();

		// Each space-separated entry holds language in characters 0-3, country up to 7 and the
		// voice name from 8. For "eng-USA-anna2" the set gains "eng", "eng-USA", "eng-USA-anna"
		// with the trailing digit removed, and "eng-USA-anna2". Dashes inside the voice name
		// become underscores.
		for (String language : availableLanguages.split(" ")) {
			String voiceName = language.substring(8).replace('-', '_');
			set.add(language.substring(0, 3));
			set.add(language.substring(0, 7));
			if (Character.isDigit(voiceName.charAt(voiceName.length() - 1)))
				set.add(language.substring(0, 8) + voiceName.substring(0, voiceName.length() - 1));
			set.add(language.substring(0, 8) + voiceName);
		}
		
		// The TreeSet removes duplicates, such as one language shared by many voices, and keeps
		// the output sorted.
		return new ArrayList(set);
	}
	
	private final native String getAvailableLanguages(String parameters);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action = getIntent().getAction();

		if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(action)) {
			replyAvailableVoices();
		}
		else if (TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT.equals(action)) {
			sendSampleText();
		}

		// Any other action finishes without setting a result.
		finish();
	}
}
