package android.dialog;

import java.io.File;

/**
 * Told by DialogChooseDirectory when a file, not a folder, is clicked in its list.
 */
public interface FileSelectionListener {

	/**
	 * Gets the clicked entry, which is a file rather than a folder.
	 */
	void onFileSelected(File file);
}
