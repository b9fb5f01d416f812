/*
 * Exercises TtsService directly: loading voices from the stored data path, answering language
 * queries, synthesising into a recording callback, following settings changed while running,
 * stopping early and reloading after a data-installed broadcast. Before each test four voice files
 * are stored as the data path, so create() starts a service on them and keeps it in the field for
 * later calls. speak builds a SynthesisRequest as the framework would and runs onSynthesizeText on
 * the test thread with a Recorder, which captures the format, the audio bytes and whether done or
 * error was reported.
 */
package syveto.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/** The framework's side of one synthesis: what the engine hands back. */
	static class Recorder implements SynthesisCallback {
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		List<Integer> format;
		boolean done, error;
		Runnable onAudio;

		/**
		 * stopEndsSpeakingEarly expects exactly this many bytes, one full buffer, before the stop
		 * takes effect.
		 */
		public int getMaxBufferSize() { return 4096; }
		public int start(int sampleRate, int format, int channels) {
			// A non-null format is what hasStarted reports.
			this.format = Arrays.asList(sampleRate, format, channels);
			return 0;
		}
		public int audioAvailable(byte[] buffer, int offset, int length) {
			audio.write(buffer, offset, length);
			// Runs after each chunk is written, so a test can act in the middle of a synthesis.
			if (onAudio != null)
				onAudio.run();
			return 0;
		}
		public int done() { done = true; return 0; }
		public void error() { error = true; }
		public void error(int code) { error = true; }
		public boolean hasStarted() { return format != null; }
		public boolean hasFinished() { return done || error; }

		/** Peak amplitude and sign changes of the 16-bit samples. */
		int[] measure() {
			byte[] pcm = audio.toByteArray();
			int peak = 0, changes = 0, last = 0;
			for (int i = 0; i + 1 < pcm.length; i += 2) {
				// Little-endian with the high byte's sign kept: bytes 0x34, 0x12 give 4660, and
				// 0xFF, 0xFF give -1.
				int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
				peak = Math.max(peak, Math.abs(sample));
				// Zero samples neither count nor reset last, so 5, 0, -3 counts one change.
				if (sample != 0 && last != 0 && (sample > 0) != (last > 0))
					changes++;
				if (sample != 0)
					last = sample;
			}
			// The first value is the length in bytes, not in samples.
			return new int[] { pcm.length, peak, changes };
		}
	}

	/** Runs one request as the framework's synthesis thread does, with its package-private setters. */
	static Recorder speak(TtsService service, Recorder recorder, String text, String lang, String country) throws Exception {
		SynthesisRequest request = new SynthesisRequest(text, new Bundle());
		// The setters are not public, so every declared method is made accessible and matched by
		// name; rate and pitch both get 100, and the variant is empty.
		for (Method setter : SynthesisRequest.class.getDeclaredMethods()) {
			setter.setAccessible(true);
			if (setter.getName().equals("setLanguage"))
				setter.invoke(request, lang, country, "");
			else if (setter.getName().equals("setSpeechRate") || setter.getName().equals("setPitch"))
				setter.invoke(request, 100);
		}
		service.onSynthesizeText(request, recorder);
		return recorder;
	}

	private TtsService service;

	@Before
	public void storeVoices() throws IOException {
		// The voice file "eng-USA-anna-x" has a hyphen in its variant, which the service exposes
		// as "anna_x".
		TtsActivityTest.storeVoices(context, folder.getRoot(), "eng-USA-anna", "eng-USA-anna-x", "eng-GBR-tom2", "deu-DEU-petra");
	}

	private TtsService create() {
		return service = Robolectric.buildService(TtsService.class).create().get();
	}

	@Test
	public void startLoadsVoicesAndDropsStalePreferredVoices() {
		// eng-GBR-tom names a voice the service offers, so it is kept; deu-AUT-hans matches no
		// loaded voice and start removes it.
		prefs.edit().putString("eng", "eng-GBR-tom").putString("deu", "deu-AUT-hans").commit();
		create();
		// containsAll is used because the list holds more prefixes than are named here.
		assertTrue(Arrays.asList(TtsService.getAvailableLanguages()).containsAll(
				Arrays.asList("deu", "deu-DEU-petra", "eng-GBR", "eng-GBR-tom", "eng-GBR-tom2", "eng-USA-anna_x")));
		// Details are keyed by the variant alone, in its underscore form.
		assertEquals("detail of eng-USA-anna-x", TtsService.voiceDetails.get("anna_x"));
		assertEquals("eng-GBR-tom", prefs.getString("eng", null));
		assertFalse(prefs.contains("deu"));
	}

	@Test
	public void speaksTextInLoadedLanguage() throws Exception {
		Recorder recorder = speak(create(), new Recorder(), "hello world", "eng", "USA");
		// 16000 Hz, 16-bit PCM, one channel.
		assertEquals(Arrays.asList(16000, AudioFormat.ENCODING_PCM_16BIT, 1), recorder.format);
		assertTrue(recorder.audio.size() > 0);
		assertTrue(recorder.done);
		assertFalse(recorder.error);
	}

	@Test
	public void unknownLanguageEndsInError() throws Exception {
		Recorder recorder = speak(create(), new Recorder(), "bonjour", "fra", "FRA");
		// An unknown language reports an error and writes no audio.
		assertTrue(recorder.error);
		assertEquals(0, recorder.audio.size());
	}

	@Test
	public void answersLanguageQueriesWithVariantMapping() {
		create();
		// The hyphenated variant is matched in its underscore form, for both the query and the
		// load.
		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", "anna_x"));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("fra", "", ""));
		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, service.onLoadLanguage("eng", "USA", "anna_x"));
		assertArrayEquals(new String[] { "eng", "USA", "anna_x" }, service.onGetLanguage());
	}

	@Test
	public void noLoadedVoiceGivesDefaultLanguage() throws IOException {
		TtsActivityTest.storeVoices(context, folder.newFolder("german"), "deu-DEU-petra");
		// With only a German voice in the folder, start loads no voice and onGetLanguage answers
		// three empty strings.
		assertArrayEquals(new String[] { "", "", "" }, create().onGetLanguage());
	}

	@Test
	public void preferredVoiceIsLoadedAndCappedAtRequestedLevel() {
		// "eng" names eng-GBR-tom, and loading resolves it to the tom2 voice. The level returned
		// is capped at what was asked: LANG_AVAILABLE for a language only and COUNTRY for language
		// and country, although a full voice is loaded each time.
		prefs.edit().putString("eng", "eng-GBR-tom").putString("eng-USA", "eng-USA-anna_x").commit();
		create();
		assertEquals(TextToSpeech.LANG_AVAILABLE, service.onLoadLanguage("eng", "", ""));
		assertArrayEquals(new String[] { "eng", "GBR", "tom2" }, service.onGetLanguage());
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onLoadLanguage("eng", "USA", ""));
		assertArrayEquals(new String[] { "eng", "USA", "anna_x" }, service.onGetLanguage());

		// The preference is read again on each load, so the change takes effect without restarting
		// the service.
		prefs.edit().putString("eng", "eng-USA-anna").commit();
		service.onLoadLanguage("eng", "", "");
		assertArrayEquals(new String[] { "eng", "USA", "anna" }, service.onGetLanguage());
	}

	@Test
	public void followsSettingsWhileRunning() throws Exception {
		// Volume 50 at start, then the settings are changed under the running service: volume 100,
		// rate 200, pitch 200 and text logging on.
		prefs.edit().putFloat(context.getString(R.string.volume_key), 50).commit();
		create();
		int[] before = speak(service, new Recorder(), "ab", "eng", "USA").measure();

		prefs.edit().putFloat(context.getString(R.string.volume_key), 100).putFloat(context.getString(R.string.rate_key), 200)
				.putFloat(context.getString(R.string.pitch_key), 200).putBoolean(context.getString(R.string.log_text_key), true)
				.commit();
		// Clearing the log makes the last two entries belong to the second utterance.
		ShadowLog.clear();
		int[] after = speak(service, new Recorder(), "ab", "eng", "USA").measure();
		// Double rate halves the byte length within 4 bytes, and double volume exactly doubles the
		// peak.
		assertEquals(before[0] / 2, after[0], 4);
		assertEquals(before[1] * 2, after[1]);
		// twice the pitch in half the time: as many periods
		assertEquals(before[2], after[2], 2);

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VxTTS_TtsService");
		assertEquals("ab", logs.get(logs.size() - 2).msg);
		// The text is logged, then its bytes in hex, each followed by a space: 'a' is 61 and 'b'
		// is 62.
		assertEquals("61 62 ", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void stopEndsSpeakingEarly() throws Exception {
		create();
		Recorder recorder = new Recorder();
		// Stop is requested from inside the first audio callback.
		recorder.onAudio = service::onStop;
		speak(service, recorder, "a long sentence to speak", "eng", "USA");
		// Only that one buffer arrives, and the synthesis still ends with done rather than error.
		assertEquals(recorder.getMaxBufferSize(), recorder.audio.size());
		assertTrue(recorder.done);
	}

	@Test
	public void reloadsEngineWhenNewDataIsAnnounced() throws IOException {
		create();
		// The new folder is stored before the broadcast because the receiver reads the path when
		// the broadcast arrives.
		TtsActivityTest.storeVoices(context, folder.newFolder("french"), "fra-FRA-marie");
		context.sendBroadcast(new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
		// The broadcast is delivered on the main looper, so the looper is idled first.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the French voice remains; the voices loaded before are gone.
		assertArrayEquals(new String[] { "fra", "fra-FRA", "fra-FRA-marie" }, TtsService.getAvailableLanguages());
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onLoadLanguage("fra", "FRA", ""));
	}
}
