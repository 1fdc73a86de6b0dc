/*
 * Holds the mode names, the main database name and the demo tax number, plus handleException,
 * which logs an exception with Timber and records it with Crashlytics.
 */
package co.torrafen.fiskal.util;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class Common {
	public static final String MODE_NORMAL = "normal";
	// The other modes are also the names of their databases.
	public static final String MODE_TRAINING = "training";
	public static final String MODE_DEMO_KAFIC = "demo_kafic";
	public static final String MODE_DEMO_FRIZER = "demo_frizer";
	public static final String MODE_DEMO_PLIN = "demo_plin";
	public static final String MODE_DEMO_AUTOPRAONA = "demo_autopraona";
	public static final String DBNAME = "fiskal";
	/**
	 * The tests expect this tax number in the settings row of training and demo databases.
	 */
	public static final String OIB_DEMO = "12345678903";

	public static void handleException(Context context, Exception e) {
		// Each exception is both logged locally and handed to Crashlytics.
		Timber.e(e);
		FirebaseCrashlytics.getInstance().recordException(e);
	}
}
