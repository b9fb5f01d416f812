/*
 * Speech service backed by SynthesisProxy. onCreate reads preferences, builds the proxy from the
 * library and data paths, and loads the voice list into availableLanguages and voiceDetails,
 * together with per-key preferred voices. A preference listener keeps volume, rate, pitch, logging
 * and preferred voices current. Each synthesis loads the language, using a preferred voice when
 * one is mapped, scales rate and pitch by the stored percentages, and then hands text and callback
 * to native code. loadVoices and onSynthesizeText share the instance lock, so the voice lists
 * never change in the middle of a request.
 */
package syveto.tts;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TtsService extends TextToSpeechService implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Three empty strings, returned when there is no proxy or the native side reports no language.
	 */
	private final String[] defaultLanguage = { "", "", "" };

	SharedPreferences prefs;

	SynthesisProxy synthesisProxy;
	
	/**
	 * Always replaced as a whole array and never changed in place, so a reader sees either the old
	 * list or the new one.
	 */
	static volatile String[] availableLanguages = new String[0];
	
	/**
	 * Maps each voice name, with dashes turned into underscores, to the detail string the native
	 * side gives for it.
	 */
	static volatile Map voiceDetails = new HashMap();

	private String volumeKey, rateKey, pitchKey, logTextKey;
	private float defaultVolume, volume;
	private float defaultSpeechRate, speechRate;
	private float defaultPitch, pitch;
	private boolean logText;

	String pathKey, dataPath;
	/**
	 * Holds only voice-set entries that do not end in a digit. These are the preference keys that
	 * may name a preferred voice.
	 */
	private Set savedVoiceKeys = new TreeSet();

	/**
	 * Preference key such as "eng-USA" mapped to a full voice entry. The wrapper is synchronized
	 * because both loadVoices and the preference listener write to it.
	 */
	private Map preferredVoices = Collections.synchronizedMap(new HashMap());

	/**
	 * Each UTF-8 byte becomes uppercase hex followed by a space: "é" gives "C3 A9 ".
	 */
	private static String toHexBytes(String s) {
	    byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
		String hex = "";

		for (byte x : bytes)
			hex += String.format("%X ", x);

		return hex;
	}

	private static void reportError(SynthesisCallback cb, String text) {
		Log.e("VxTTS_TtsService", text);
		cb.error();
	}
	
	static synchronized String[] getAvailableLanguages() {
		return availableLanguages;
	}

	private final BroadcastReceiver storageReceiver = new StorageReceiver(this);
	
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// The media-mounted broadcast carries a file: URI, so the filter has to name that scheme
		// to match it.
		filter.addDataScheme("file");
		registerReceiver(storageReceiver, filter);
		
		registerReceiver(storageReceiver, new IntentFilter(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
	}
	
	private void unregisterReceivers() {
		// One unregister call removes the receiver from both filters it was registered with.
		unregisterReceiver(storageReceiver);
	}
	
	final void createSynthesisProxy() {

		// Unlike TtsActivity.buildEngineParams, this string has no volume, rate or pitch. dataPath
		// must already be set by loadPreferences.
		String params = String.format(
				"library=%s dataPath=%s",
				String.format("%s/lib/lib%s.so", getApplicationInfo().dataDir, getString(R.string.library)),
				dataPath
		);
		synthesisProxy = new SynthesisProxy(getString(R.string.proxy), params);
		
		loadVoices();
	}

	private void loadPreferences() {

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		volumeKey = getString(R.string.volume_key);
		defaultVolume = Float.parseFloat(getString(R.string.volume_value));
		volume = prefs.getFloat(volumeKey, defaultVolume);

		rateKey = getString(R.string.rate_key);
		defaultSpeechRate = Float.parseFloat(getString(R.string.rate_value));
		speechRate = prefs.getFloat(rateKey, defaultSpeechRate);

		pitchKey = getString(R.string.pitch_key);
		defaultPitch = Float.parseFloat(getString(R.string.pitch_value));
		pitch = prefs.getFloat(pitchKey, defaultPitch);

		pathKey = getString(R.string.path_key);
		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		defaultPath += getString(R.string.path_value);
		dataPath = prefs.getString(pathKey, defaultPath);

		logTextKey = getString(R.string.log_text_key);
		logText = prefs.getBoolean(logTextKey, false);
	}

	/**
	 * The method leaves the previous lists in place when there is no proxy or no language list. It
	 * rebuilds voiceDetails and availableLanguages the same way TtsActivity does. The native
	 * detail lookup uses the dashed voice name, and the map stores the name with underscores.
	 */
	private synchronized void loadVoices() {
		
		if (synthesisProxy == null)
			return;
		
		String languageList = synthesisProxy.getAvailableLanguages();
		
		if (languageList == null)
			return;
		
		Map details = new HashMap();
		TreeSet set = new TreeSet();

		for (String language : languageList.split(" ")) {
			String key = language.substring(8);
			String value = synthesisProxy.getVoiceDetail(key);

			key = key.replace('-', '_');
			details.put(key, value);
			
			set.add(language.substring(0, 3));
			set.add(language.substring(0, 7));
			if (Character.isDigit(key.charAt(key.length() - 1)))
				set.add(language.substring(0, 8) + key.substring(0, key.length() - 1));
			set.add(language.substring(0, 8) + key);
		}
		voiceDetails = details;
		availableLanguages = (String[]) set.toArray(new String[0]);
		savedVoiceKeys.clear();
		preferredVoices.clear();

		// Stored preferred voices are checked against the new set. A value naming a voice that is
		// no longer present is deleted from preferences and not mapped.
		for (Iterator i = set.iterator(); i.hasNext();) {
			String key = (String) i.next();
			
			if (Character.isDigit(key.charAt(key.length() - 1)))
				// Insufficient data in key to load exact voice
				continue;

			savedVoiceKeys.add(key);

			String value = prefs.getString(key, null);
			if (value != null) {
				if (set.contains(value)) {
					preferredVoices.put(key, value);
				} else {
					// Remove invalid voice
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove(key);
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		
		Log.v("VxTTS_TtsService", "onCreate()");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;
		
		if (synthesisProxy != null) {
			Log.v("VxTTS_TtsService", "synthesisProxy != null");
			synthesisProxy.destroy();
		}

		// Preferences come first because the proxy parameters need dataPath. The proxy is built
		// before the base class starts.
		loadPreferences();
		createSynthesisProxy();

		super.onCreate();
		
		// Volume is applied once here and again on each change. Rate and pitch are set on every
		// request instead.
		synthesisProxy.setVolume(Math.round(volume));

		registerReceivers();
	}

	@Override
	public void onDestroy() {

		Log.v("VxTTS_TtsService", "onDestroy()");

		unregisterReceivers();
		
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		if (synthesisProxy != null) {
			synthesisProxy.destroy();
		}

		super.onDestroy();
	}

	// === Implementation of TextToSpeechService ================
	
	@Override
	protected String[] onGetLanguage() {

		String[] language = synthesisProxy == null ? defaultLanguage : synthesisProxy.getLanguage();
		if (language == null)
			language = defaultLanguage;

		Log.v("VxTTS_TtsService", String.format("onGetLanguage(%s, %s, %s)", language[0], language[1], language[2]));
		// The native side uses dashes in the variant and the framework uses underscores, so each
		// direction converts the variant.
		language[2] = language[2].replace('-', '_');

		return language;
	}

	@Override
	protected int onIsLanguageAvailable(String lang, String country, String variant) {

		variant = variant.replace('_', '-');

		int code = synthesisProxy == null ? TextToSpeech.LANG_NOT_SUPPORTED :
				synthesisProxy.isLanguageAvailable(lang, country, variant);

		Log.v("VxTTS_TtsService", String.format("onIsLanguageAvailable(%s, %s, %s) = %d", lang, country, variant, code));
		return code;
	}

	/*
	 * Implementation of abstract method needed in hosted service
	 */
	@Override
	protected int onLoadLanguage(String lang, String country, String variant) {

		int code = TextToSpeech.LANG_NOT_SUPPORTED;

		if (synthesisProxy != null) {
			// Builds a key like "eng-USA-anna" that leaves out empty parts. The variant keeps its
			// underscores, which matches the voice names stored by loadVoices.
			String key = lang;
			if (country != null && country.length() > 0)
				key += "-" + country;
			if (variant != null && variant.length() > 0)
				key += "-" + variant;

			String value = (String) preferredVoices.get(key);
			if (value == null) {
				code = synthesisProxy.loadLanguage(lang, country, variant.replace('_', '-'));
			} else {
				Log.v("VxTTS_TtsService", String.format("Loading prefered voice %s", value.replace('_', '-')));
				// A preferred voice splits into language, country and voice name. The voice name
				// goes back to dashes for the native call.
				String[] fields = value.split("-");
				code = synthesisProxy.loadLanguage(fields[0], fields[1], fields[2].replace('_', '-'));
				// The result is capped at the level of detail requested: asking for "eng" alone
				// returns at most LANG_AVAILABLE (0), even if the preferred voice loaded fully
				// (2).
				if (country.length() == 0) {
					code = Math.min(code, TextToSpeech.LANG_AVAILABLE);
				} else if (variant.length() == 0) {
					code = Math.min(code, TextToSpeech.LANG_COUNTRY_AVAILABLE);
				}
			}
		}

		Log.v("VxTTS_TtsService", String.format("onLoadLanguage(%s, %s, %s) = %d", lang, country, variant.replace('_', '-'), code));
		return code;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (volumeKey.equals(key)) {
			volume = sharedPreferences.getFloat(volumeKey, defaultVolume);
			// The volume is pushed to the engine immediately. The other settings only change
			// fields that the next synthesis reads.
			synthesisProxy.setVolume(Math.round(volume));
		} else if (rateKey.equals(key)) {
			speechRate = sharedPreferences.getFloat(rateKey, defaultSpeechRate);
		} else if (pitchKey.equals(key)) {
			pitch = sharedPreferences.getFloat(pitchKey, defaultPitch);
		} else if (logTextKey.equals(key)) {
			logText = sharedPreferences.getBoolean(logTextKey, false);
		} else if (savedVoiceKeys.contains(key)) {
			String value = sharedPreferences.getString(key, null);
			// The value may be null when the preference was removed.
			preferredVoices.put(key, value);
		} else if (pathKey.equals(key)) {
		}
	}

	@Override
	protected void onStop() {
		Log.v("VxTTS_TtsService", "onStop()");
		// This method is not synchronized, so it can reach the native stop while a synthesis holds
		// the lock.
		if (synthesisProxy != null)
			synthesisProxy.stop();
	}

	@Override
	protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
		if (synthesisProxy == null) {
			reportError(callback, "engine is NULL");
			return;
		}

		String lang = request.getLanguage();
		String country = request.getCountry();
		String variant = request.getVariant();

		// The language is reloaded for every request. A negative code, such as missing data or an
		// unsupported language, ends the request with an error.
		int code = onLoadLanguage(lang, country, variant);
		if (code < 0) {
			reportError(callback,
					String.format("loadLanguage(%s, %s, %s) = %d", lang, country, variant, code));
			return;
		}

		// The request rate is scaled by the stored percentage: a request of 150 with a preference
		// of 80 gives round(150*80/100) = 120.
		int rate = Math.round(request.getSpeechRate() * speechRate / 100);
		code = synthesisProxy.setSpeechRate(rate);
		// The native setters return 0 on success. Any other value aborts before synthesis.
		if (code != 0) {
			reportError(callback, String.format("setSpeechRate(%d) = %d", rate, code));
			return;
		}

		int pitch = Math.round(request.getPitch() * this.pitch / 100);
		code = synthesisProxy.setPitch(pitch);
		if (code != 0) {
			reportError(callback, String.format("setPitch(%d) = %d", pitch, code));
			return;
		}

		String s = request.getText();
		
		// When enabled, the text is logged both as plain text and as its UTF-8 bytes.
		if (logText) {
			Log.v("VxTTS_TtsService", s);
			Log.v("VxTTS_TtsService", toHexBytes(s));
		}

		// The native side receives the callback and sends audio through it. A nonzero result is
		// reported in hex.
		code = synthesisProxy.synthesizeText(s, callback);
		if (code != 0) {
			reportError(callback, String.format("synthesize() = %X", code));
		}
		
	}
}
