package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers in SharedPreferences when a heartbeat was last allowed, per SDK name and globally, and
 * allows each at most once per (UTC) day.
 */
class HeartbeatStore {

	static final String PREFERENCES_NAME = "heartbeat.store";
	static final String GLOBAL_KEY = "global";
	static final String SDK_KEY_PREFIX = "sdk:";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static HeartbeatStore instance;

	private final SharedPreferences preferences;

	private HeartbeatStore(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	static synchronized HeartbeatStore getInstance(Context context) {
		if (instance == null) {
			instance = new HeartbeatStore(context.getApplicationContext());
		}
		return instance;
	}

	synchronized boolean shouldSendSdkHeartbeat(String heartbeatTag, long millis) {
		return shouldSend(SDK_KEY_PREFIX + heartbeatTag, millis);
	}

	synchronized boolean shouldSendGlobalHeartbeat(long millis) {
		return shouldSend(GLOBAL_KEY, millis);
	}

	/**
	 * True when the last allowed heartbeat under the key is on an earlier day than millis (or there
	 * is none); the time is then recorded.
	 */
	private boolean shouldSend(String key, long millis) {
		if (preferences.contains(key)
				&& preferences.getLong(key, 0) / DAY_MILLIS >= millis / DAY_MILLIS) {
			return false;
		}
		preferences.edit().putLong(key, millis).apply();
		return true;
	}
}
