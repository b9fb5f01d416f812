package android.dialog;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text preference for a typed number that is persisted as a float, so that it can be read back
 * with getFloat; its XML defaultValue is a string such as "100".
 */
public class FloatEditTextPreference extends EditTextPreference {

	public FloatEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Text that is not a number throws NumberFormatException here instead of being stored.
		return persistFloat(Float.parseFloat(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// NaN stands for no stored value, so the string default is returned instead.
		float value = getPersistedFloat(Float.NaN);
		return Float.isNaN(value) ? defaultReturnValue : String.valueOf(value);
	}
}
