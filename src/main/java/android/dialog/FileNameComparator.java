package android.dialog;

import java.util.Comparator;

/**
 * Orders folder names case-insensitively, with ".." always first.
 */
public class FileNameComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		// ".." ranks below every other name and equals only itself.
		if (a.equals(".."))
			return b.equals("..") ? 0 : -1;
		if (b.equals(".."))
			return 1;
		return a.compareToIgnoreCase(b);
	}
}
