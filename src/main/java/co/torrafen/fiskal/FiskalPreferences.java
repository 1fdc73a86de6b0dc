package co.torrafen.fiskal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default shared preferences, read under keys that are string resources.
 */
public class FiskalPreferences {
	private final Context context;
	private final SharedPreferences prefs;

	private FiskalPreferences(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A new instance for each call, so no context of an earlier application is kept.
	 */
	public static FiskalPreferences getInstance(Context context) {
		return new FiskalPreferences(context.getApplicationContext());
	}

	public String getString(int keyId, String defValue) {
		return prefs.getString(context.getString(keyId), defValue);
	}

	public long getLong(int keyId, long defValue) {
		return prefs.getLong(context.getString(keyId), defValue);
	}

	public String getStringOrDefaultRes(int keyId, int defValueId) {
		return getString(keyId, context.getString(defValueId));
	}

	/**
	 * The label of this cash register, "?" when none is set.
	 */
	public String getDeviceLabel() {
		return getString(R.string.key_device_label, "?");
	}
}
