/*
 * Lets a folder be chosen for a preference by browsing: the dialog shows the current location
 * above a sorted list of its subfolders, with ".." in front everywhere except the root.
 * onSetInitialValue fills savedPath and currentPath, and onCreateDialogView lists currentPath.
 * Each tap goes through handleItemClick and showDirectory and moves currentPath. onDialogClosed
 * either commits currentPath as the persisted string or rolls it back to savedPath. A confirmed
 * choice also sends the TTS data-installed broadcast, and TtsService registers a receiver for that
 * broadcast.
 */
package android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.DialogPreference;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogChooseDirectory extends DialogPreference implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	private static final Comparator nameComparator = new FileNameComparator();
	
	private Context context;

	private TextView pathView;
	private ListView listView;

	/**
	 * savedPath is the last committed value. currentPath is the folder on screen, and it becomes
	 * the value only when the dialog is confirmed.
	 */
	private String savedPath;
	private String currentPath;
	private String defaultPath;
	private String selectedName;		// Name of the folder left when navigating up

	private FileSelectionListener listener;

	public DialogChooseDirectory(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.v("DialogChooseDirectory", "DialogChooseDirectory()");
		
		this.context = context;

		// The default is the external storage root followed by the string resource that the
		// android:defaultValue attribute refers to, so that attribute has to reference a string
		// resource.
		defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		int defaultValueId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
		defaultPath += context.getString(defaultValueId);
		setDefaultValue(defaultPath);
	}

	// === Dialog ===============================================

	@Override
	protected View onCreateDialogView() {
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(6, 6, 6, 6);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);

		pathView = new TextView(context);
		panel.addView(pathView);

		listView = new ListView(context);
		panel.addView(listView, params);

		// currentPath was set earlier by onSetInitialValue. showDirectory writes to pathView and
		// listView, so it must run after both exist.
		showDirectory(currentPath);

		return panel;
	}
	
	private void broadcastDataInstalled() {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED);
        intent.putExtra(TextToSpeech.Engine.EXTRA_TTS_DATA_INSTALLED, 0);
        context.sendBroadcast(intent);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {
			String value = currentPath;

			setSummary(value);
			savedPath = value;

			if (positiveResult && shouldPersist()) {
				persistString(value);
			}
			
			// Sent after every confirmed choice, even if the path did not change.
			broadcastDataInstalled();
		}
		else {
			// Cancelling throws away the browsing, so the next opening starts again from the
			// committed folder.
			currentPath = savedPath;
		}
	}

	// === OnItemClickListener ==================================

	@Override
	public void onItemClick(AdapterView av, View view, int position, long id) {
		handleItemClick((ListView) av, av, position, id);
	}
	
	public void handleItemClick(ListView av, View view, int position, long id) {
		// At the root the prefix is dropped so the result does not start with a double slash: "/"
		// and "sdcard" give "/sdcard".
		String filename = currentPath.equals("/") ? "" : currentPath;
		filename += "/" + av.getItemAtPosition(position);

		try {
			URI uri = new URI(filename);
			// normalize resolves "..", so "/sdcard/voices/.." becomes "/sdcard/". If the string is
			// not a valid URI, the stack trace is printed and the path is used without
			// normalizing.
			uri = uri.normalize();
			
			filename = uri.getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		// Removes the slash that normalize leaves after resolving "..", but keeps a lone "/" for
		// the root.
		if (filename.length() > 1 && filename.charAt(filename.length() - 1) == '/')
			filename = filename.substring(0, filename.length() - 1);
		
		// Going up shortens the path by more than one character, and then the folder just left is
		// kept for highlighting: "/sdcard/voices" to "/sdcard" keeps "voices". Going down sets
		// null.
		selectedName = currentPath.length() - filename.length() > 1 ? currentPath.substring(currentPath.lastIndexOf('/') + 1) : null;
		File file = new File(filename);
		
		if (file.isDirectory()) {
			if (file.canRead()) {
				showDirectory(filename);
			} else {
				Toast.makeText(context, String.format("Cannot read %s folder", filename), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (listener != null)
				listener.onFileSelected(file);
		}
	}

	@SuppressWarnings("unchecked")
	private void showDirectory(String path) {
		File dir = new File(path);

		// A missing path, or a path that is not a folder, falls back to the external storage root
		// when it is mounted, and otherwise to the system root after a toast.
		if (!dir.exists() || !dir.isDirectory()) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
				dir = Environment.getExternalStorageDirectory();
			else {
				Toast.makeText(context, String.format("External storage state is '%s'", state), Toast.LENGTH_LONG).show();
				dir = Environment.getRootDirectory();
			}
			path = dir.getAbsolutePath();
		}
		
		currentPath = path;
		pathView.setText("Location: " + currentPath);

		List list = new ArrayList();

		if (!currentPath.equals("/")) {
			list.add("..");
		}

		// listFiles returns null when the directory cannot be listed; it then shows no folders.
		File[] files = dir.listFiles();

		for (File file : files != null ? files : new File[0]) {
			if (file.isDirectory()) {
				list.add(file.getName());
			}
		}
		Collections.sort(list, nameComparator);

		populateList(list);
	}

	private void populateList(List list) {
		ArrayAdapter adapter = new ArrayAdapter(
				context,
				android.R.layout.simple_list_item_1,
				list
		);

		listView.setAdapter(adapter);
		// indexOf gives -1 when selectedName is null or is not in the list.
		listView.setSelection(list.indexOf(selectedName));
		listView.setOnItemClickListener(this);
	}

	// === DialogPreference =====================================

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);

		String value = null;
		if (restoreValue) {
			// Reads the stored string, or defaultPath if nothing has been persisted yet.
			value = getPersistedString(defaultPath);
		} else {
			value = (String) defaultValue;
		}

		// A default that was just applied is written at once, so later reads of the key find it.
		if (!restoreValue && shouldPersist()) {
			persistString(value);
		}
		
		savedPath = value;
		currentPath = value;

		setSummary(value);
	}
}
