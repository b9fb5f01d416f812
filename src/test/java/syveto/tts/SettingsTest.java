/*
 * Drives the engine's settings screens under Robolectric: the preferred-voice lists built from a
 * running service's voices, the legacy screen that persists numbers as floats, and the folder
 * chooser that browses storage and stores the data path. The chooser tests share small helpers.
 * open clicks the preference and digs the ListView out of the dialog's window. location reads the
 * TextView beside the list, items and click work by folder name, and close presses a dialog button
 * and then idles the main looper so that posted work has run before the asserts.
 */
package syveto.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.dialog.DialogChooseDirectory;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Holds the voice files of the first test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void settingsOfferPreferredVoicesOfRunningService() throws IOException {
		// Writes two voice files and stores their folder as the data path, so the service created
		// next loads them.
		TtsActivityTest.storeVoices(context, folder.getRoot(), "eng-USA-anna", "eng-GBR-tom2");
		// The service is created before the settings open because SettingsFragment reads
		// TtsService's static language list and voice details while it builds its lists.
		TtsService service = Robolectric.buildService(TtsService.class).create().get();

		PreferenceActivity activity = Robolectric.buildActivity(TtsPreferenceActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		// "eng-GBR" is the seven-character language-country key; its values include eng-GBR-tom
		// next to eng-GBR-tom2, a voice the service offers although only the tom2 file exists.
		ListPreference gbr = (ListPreference) fragment.findPreference("eng-GBR");
		assertArrayEquals(new String[] { "eng-GBR-tom", "eng-GBR-tom2" }, gbr.getEntryValues());
		// A label adds the voice's detail in parentheses, here the line that storeVoices wrote
		// into the file.
		assertEquals("eng-GBR-tom2 (detail of eng-GBR-tom2)", gbr.getEntries()[1]);

		ListPreference eng = (ListPreference) fragment.findPreference("eng");
		// The three-letter key gathers every eng voice across countries: anna, tom and tom2, so
		// three values.
		assertEquals(3, eng.getEntryValues().length);
		// Setting the value writes preference "eng", which onLoadLanguage reads; a plain "eng"
		// load then picks tom2 but still answers only LANG_AVAILABLE, the level that was asked
		// for.
		eng.setValue("eng-GBR-tom2");
		assertEquals(TextToSpeech.LANG_AVAILABLE, service.onLoadLanguage("eng", "", ""));
		assertArrayEquals(new String[] { "eng", "GBR", "tom2" }, service.onGetLanguage());
	}

	@Test
	public void legacySettingsStoreNumbersAsFloatsWithoutPreferredVoices() {
		PreferenceActivity activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
		// The legacy screen has no preferred-voice category, so the lookup by its key finds
		// nothing.
		assertNull(activity.findPreference(context.getString(R.string.pref_language_key)));

		String key = context.getString(R.string.rate_key);
		// Before any edit the rate already reads back through getFloat as 100, so the default must
		// have been stored as a float and not as the string from the XML.
		assertEquals(100f, prefs.getFloat(key, 0), 0);
		((EditTextPreference) activity.findPreference(key)).setText("150");
		// Typing "150" must persist the float 150, not a string.
		assertEquals(150f, prefs.getFloat(key, 0), 0);
	}

	/**
	 * Depth-first search of the view tree for the first ListView, or null when there is none; the
	 * dialog's decor view nests the list inside several layout groups.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		// The instanceof test comes first, so a view that is not a group ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	/** Opens the chooser's dialog; its list and the location line above it. */
	private ListView open(DialogChooseDirectory chooser, PreferenceActivity activity) {
		chooser.performClick(activity.getPreferenceScreen());
		// The dialog only exists once performClick has shown it, so getDialog is read after that
		// call.
		return listIn(chooser.getDialog().getWindow().getDecorView());
	}

	private static String location(ListView list) {
		// Depends on the dialog's layout placing the location TextView as the first child of the
		// list's parent; any other layout breaks this cast.
		return ((TextView) ((ViewGroup) list.getParent()).getChildAt(0)).getText().toString();
	}

	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			items.add(list.getItemAtPosition(i));
		return items;
	}

	/** The folder that the list was told to show, in touch mode by scrolling to it. */
	private static Object selected(ListView list) {
		// Reads a private AbsListView field by reflection, so this helper depends on the framework
		// code that Robolectric runs.
		return list.getItemAtPosition((Integer) ReflectionHelpers.getField(list, "mResurrectToPosition"));
	}

	private static void click(ListView list, String name) {
		// indexOf gives -1 for a name that is not listed. No view and id 0 are passed, so the
		// chooser has to act on the position alone.
		list.performItemClick(null, items(list).indexOf(name), 0);
	}

	private static void close(DialogChooseDirectory chooser, int button) {
		((AlertDialog) chooser.getDialog()).getButton(button).performClick();
		// Dialog buttons reach their handler through a posted message, so the looper is idled
		// before prefs or broadcasts are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chooserBrowsesStoresAndCancels() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File external = Environment.getExternalStorageDirectory();
		// Under mounted storage, "Voices/eng" gives one level to enter and leave, and "alpha"
		// tests the sort against it.
		new File(external, "Voices/eng").mkdirs();
		new File(external, "alpha").mkdirs();
		PreferenceActivity activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
		DialogChooseDirectory chooser = (DialogChooseDirectory) activity.findPreference(context.getString(R.string.path_key));
		String stored = external.getAbsolutePath() + "/tts";
		// The summary shows the stored path, by default external storage's "tts", even though that
		// folder does not exist.
		assertEquals(stored, chooser.getSummary());

		// the stored folder does not exist: external storage opens instead
		ListView list = open(chooser, activity);
		assertEquals("Location: " + external.getAbsolutePath(), location(list));
		// Only the first three items are checked: ".." comes first and the rest are sorted
		// case-insensitively, so alpha precedes Voices.
		assertEquals(Arrays.asList("..", "alpha", "Voices"), items(list).subList(0, 3));
		click(list, "Voices");
		assertEquals(Arrays.asList("..", "eng"), items(list));
		click(list, "..");
		// Going up re-selects the folder that was just left.
		assertEquals("Voices", selected(list));
		// Entering Voices again makes it the current location that OK will store.
		click(list, "Voices");
		close(chooser, DialogInterface.BUTTON_POSITIVE);

		String voices = external.getAbsolutePath() + "/Voices";
		// OK stores the location in prefs and in the summary, and it sends
		// ACTION_TTS_DATA_INSTALLED, the announcement that makes a running service reload.
		assertEquals(voices, prefs.getString(context.getString(R.string.path_key), null));
		assertEquals(voices, chooser.getSummary());
		assertEquals(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		list = open(chooser, activity);
		click(list, "eng");
		// Cancelling after browsing into eng must discard that browse: the dialog reopens on
		// Voices and the stored path stays Voices.
		close(chooser, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Location: " + voices, location(open(chooser, activity)));
		assertEquals(voices, prefs.getString(context.getString(R.string.path_key), null));
	}

	@Test
	public void goingUpToRootSelectsFolderLeft() {
		// /tmp exists on the host, so the chooser opens there, and one step up reaches the root.
		prefs.edit().putString(context.getString(R.string.path_key), "/tmp").commit();
		PreferenceActivity activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
		ListView list = open((DialogChooseDirectory) activity.findPreference(context.getString(R.string.path_key)), activity);
		click(list, "..");
		assertEquals("Location: /", location(list));
		assertEquals("tmp", selected(list));
	}

	@Test
	public void chooserOpensOnFolderThatCannotBeListed() {
		// storage is not mounted, so the system root opens, which this host cannot list
		PreferenceActivity activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
		ListView list = open((DialogChooseDirectory) activity.findPreference(context.getString(R.string.path_key)), activity);
		// The dialog still opens, and its location line shows the root even though its contents
		// cannot be listed.
		assertEquals("Location: " + Environment.getRootDirectory(), location(list));
	}
}
