/*
 * Runs the engine end to end on real voice data the way the TTS framework would. It stores the
 * data path from the tts.data property, prints TtsActivity's check-data and sample-text replies,
 * binds TtsService through its AIDL interface, loads the language, synthesises text into a file
 * and prints the settings tree. tts.language, tts.text and tts.out default to eng-USA, the sample
 * text and target/speech.wav. Results are printed rather than asserted, so the run passes unless a
 * call throws.
 */
package syveto.tts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * The start: plays the Android TTS framework's part for the engine, on the voice data in tts.data
 * (see the README). Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TtsStart.DetachableFd.class)
public class TtsStart {

	/** The service hands the file on with detachFd and adoptFd, which Robolectric's shadow lacks. */
	@Implements(ParcelFileDescriptor.class)
	public static class DetachableFd extends ShadowParcelFileDescriptor {
		/**
		 * Static because adoptFd is static; it maps a detached number back to the object it came
		 * from.
		 */
		private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

		@RealObject
		private ParcelFileDescriptor self;

		@Implementation
		protected int detachFd() {
			// Keeps the object under its descriptor number and returns that number.
			detached.put(getFd(), self);
			return getFd();
		}

		@Implementation
		protected static ParcelFileDescriptor adoptFd(int fd) {
			// Removing means each number is adopted once; an unknown number gives null.
			return detached.remove(fd);
		}
	}

	/**
	 * Prints each preference's title and summary, recursing into groups with two more spaces of
	 * indent.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle() + ": " + preference.getSummary());
			if (preference instanceof PreferenceGroup)
				print((PreferenceGroup) preference, indent + "  ");
		}
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// tts.data has no default; without it, File's constructor throws.
		String data = new File(System.getProperty("tts.data")).getAbsolutePath();
		// Padding with "--" and splitting with limit -1 keeps three parts: "eng-USA" gives eng,
		// USA, "" (and one more ""), and "eng" gives eng, "", "".
		String[] locale = (System.getProperty("tts.language", "eng-USA") + "--").split("-", -1);
		String text = System.getProperty("tts.text", context.getString(R.string.sampleText));
		File out = new File(System.getProperty("tts.out", "target/speech.wav"));

		// The path is stored before the activities and the service read it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.path_key), data).commit();

		for (String action : new String[] { TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT }) {
			ShadowActivity activity = shadowOf(Robolectric.buildActivity(TtsActivity.class, new Intent(action)).create().get());
			Bundle extras = activity.getResultIntent().getExtras();
			System.out.println(action + ": result " + activity.getResultCode());
			for (String key : extras.keySet())
				System.out.println("  " + key + ": " + extras.get(key));
		}

		ServiceController<TtsService> service = Robolectric.buildService(TtsService.class).create();
		// onBind is called directly, and asInterface on the local binder returns the service's own
		// implementation.
		ITextToSpeechService tts = ITextToSpeechService.Stub.asInterface(
				service.get().onBind(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)));
		// One Binder identifies this caller for the load, the callback and the request.
		IBinder caller = new Binder();
		System.out.println("isLanguageAvailable: " + tts.isLanguageAvailable(locale[0], locale[1], locale[2]));
		System.out.println("loadLanguage: " + tts.loadLanguage(caller, locale[0], locale[1], locale[2]));

		// Released by success, stop or error, whichever comes first.
		CountDownLatch end = new CountDownLatch(1);
		tts.setCallback(caller, new ITextToSpeechCallback.Stub() {
			public void onStart(String id) {}
			public void onSuccess(String id) { end.countDown(); }
			public void onStop(String id, boolean started) { end.countDown(); }
			public void onError(String id, int code) {
				System.out.println("synthesis error " + code);
				end.countDown();
			}
			public void onBeginSynthesis(String id, int sampleRate, int format, int channels) {}
			public void onAudioAvailable(String id, byte[] audio) {}
			public void onRangeStart(String id, int start, int stop, int frame) {}
		});
		Bundle params = new Bundle();
		params.putString(TextToSpeech.Engine.KEY_PARAM_LANGUAGE, locale[0]);
		params.putString(TextToSpeech.Engine.KEY_PARAM_COUNTRY, locale[1]);
		params.putString(TextToSpeech.Engine.KEY_PARAM_VARIANT, locale[2]);
		// The file is opened write-only, created and truncated; the service passes the descriptor
		// on through detachFd and adoptFd, which the shadow above supplies.
		tts.synthesizeToFileDescriptor(caller, text, ParcelFileDescriptor.open(out,
				ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE),
				params, "start");
		// A request that fails before any audio gets no callback from the framework, only the service's log.
		end.await(10, TimeUnit.SECONDS);
		// Only ERROR entries of the service's log tag are printed.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VxTTS_TtsService"))
			if (item.type == Log.ERROR)
				System.out.println("service error: " + item.msg);
		// A length of 0 means no audio was written.
		System.out.println(out.getPath() + ": " + out.length() + " bytes");

		// The settings open after the service has started, so the preferred-voice lists hold its
		// voices.
		PreferenceActivity settings = Robolectric.buildActivity(TtsPreferenceActivity.class).setup().get();
		print(((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen(), "");

		// Destroys the service through its controller before the test ends.
		service.destroy();
	}
}
