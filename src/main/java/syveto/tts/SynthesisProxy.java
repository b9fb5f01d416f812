/*
 * Java side of the native speech engine. The constructor loads the named native library and passes
 * the parameter string to create. Every other call is handed straight to native code.
 */
package syveto.tts;

import android.speech.tts.SynthesisCallback;
import android.util.Log;

public class SynthesisProxy {

	/**
	 * Handle kept by the native wrapper between calls.
	 */
	private int data = 0; // used by JNI wrapper

	SynthesisProxy(String library, String dataPath) {


		try {
			System.loadLibrary(library);
			create(dataPath);
		}
		catch(Throwable t) {
			Log.e("VxTTS_SynthesisProxy", String.format("Library \"%s\" failed to load.\n%s", library, t.getMessage()));
		}
	}

	private final native int create(String parameters);
	private final native int setProperty(int type, int value);
	/**
	 * The native code selects the property by number: 2 is volume, 3 is speech rate and 4 is
	 * pitch.
	 */
	final int setVolume(int volume) { return setProperty(2, volume); }
	final int setSpeechRate(int rate) { return setProperty(3, rate); }
	final int setPitch(int pitch) { return setProperty(4, pitch); }
	final native int destroy();

	@Override
	protected void finalize() throws Throwable {
	    try {
	        destroy();
	    } finally {
			super.finalize();
	    }
	}

	final native String getAvailableLanguages();
	
	final native String getVoiceDetail(String key);

	final native String[] getLanguage();

	final native int isLanguageAvailable(String lang, String country, String variant);

	final native int loadLanguage(String lang, String country, String variant);
	
	final native int synthesizeText(String text, SynthesisCallback cb);

	final native int stop();
}
