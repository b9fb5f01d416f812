/*
 * Activity that closes itself as soon as it is created.
 */
package syveto.tts;

import android.app.Activity;
import android.os.Bundle;

public class EngineVocalizer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finish();
	}
}
