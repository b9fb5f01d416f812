/*
 * Checks TtsActivity's replies to the TTS framework's intents, each of which must finish the
 * activity in onCreate, and the engine parameter string it builds from the data path. storeVoices
 * is shared with the other test classes: it writes one file per voice name with a single detail
 * line and stores the folder under the path key, so whatever activity or service starts next reads
 * those voices.
 */
package syveto.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/** Makes voice files, each with a one-line detail, and stores their folder as the data path. */
	static File storeVoices(Context context, File dir, String... names) throws IOException {
		// mkdirs also lets an existing folder such as the rule's root be reused; its result is
		// ignored.
		dir.mkdirs();
		for (String name : names)
			Files.write(new File(dir, name).toPath(), ("detail of " + name + "\n").getBytes());
		// commit writes synchronously, so the path is stored before anything is started.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.path_key), dir.getPath()).commit();
		return dir;
	}

	private ShadowActivity start(String action) {
		// Only onCreate runs, so each handled action has to call finish there, as the next line
		// checks.
		Activity activity = Robolectric.buildActivity(TtsActivity.class, new Intent(action)).create().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity);
	}

	@Test
	public void engineVocalizerClosesAtOnce() {
		assertTrue(Robolectric.buildActivity(EngineVocalizer.class).create().get().isFinishing());
	}

	@Test
	public void givesSampleText() {
		ShadowActivity activity = start(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
		assertEquals(TextToSpeech.LANG_AVAILABLE, activity.getResultCode());
		assertEquals(context.getString(R.string.sampleText),
				activity.getResultIntent().getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT));
	}

	@Test
	public void engineParamsNameLibraryAndDataPath() throws IOException {
		// The library path is fixed under the app's data folder; with no path stored, the data
		// path falls back to external storage's "tts" folder.
		String library = "library=" + context.getApplicationInfo().dataDir + "/lib/libttsengine.so dataPath=";
		assertEquals(library + Environment.getExternalStorageDirectory().getAbsolutePath() + "/tts",
				TtsActivity.buildEngineParams(context));

		File dir = storeVoices(context, folder.getRoot());
		// Once a folder is stored, even one with no voices, it replaces the fallback.
		assertEquals(library + dir.getPath(), TtsActivity.buildEngineParams(context));
	}

	@Test
	public void checkDataRepliesVoicesAndPass() throws IOException {
		storeVoices(context, folder.getRoot(), "eng-USA-anna", "eng-GBR-tom2", "deu-DEU-petra");
		ShadowActivity activity = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, activity.getResultCode());
		// The reply lists each voice and its language and language-country prefixes, sorted, and
		// includes eng-GBR-tom beside eng-GBR-tom2.
		assertEquals(Arrays.asList("deu", "deu-DEU", "deu-DEU-petra", "eng", "eng-GBR", "eng-GBR-tom", "eng-GBR-tom2",
				"eng-USA", "eng-USA-anna"),
				activity.getResultIntent().getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
	}

	@Test
	public void checkDataFailsWithoutVoices() throws IOException {
		storeVoices(context, folder.newFolder("empty"));
		ShadowActivity activity = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// An empty data folder gives FAIL with an empty list rather than a missing one.
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, activity.getResultCode());
		assertEquals(Collections.emptyList(),
				activity.getResultIntent().getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
	}
}
