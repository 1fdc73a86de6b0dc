package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crash reporting service, which is not linked in: it keeps the custom keys and
 * logs each exception that it is given.
 */
public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public final Map<String, String> keys = new HashMap<>();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCustomKey(String key, String value) {
		keys.put(key, value);
	}

	public void recordException(Throwable throwable) {
		Log.e("FirebaseCrashlytics", "recordException " + keys, throwable);
	}
}
