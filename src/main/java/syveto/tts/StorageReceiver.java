package syveto.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the service's engine when storage is mounted or new voice data is announced, reading
 * the data path stored at that moment.
 */
class StorageReceiver extends BroadcastReceiver {

	private final TtsService service;

	StorageReceiver(TtsService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// If no path is stored, the current one is kept.
		service.dataPath = service.prefs.getString(service.pathKey, service.dataPath);
		// Null before the first proxy exists; otherwise the old one is destroyed before its
		// replacement is created.
		if (service.synthesisProxy != null)
			service.synthesisProxy.destroy();
		service.createSynthesisProxy();
	}
}
