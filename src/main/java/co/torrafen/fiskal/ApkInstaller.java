/*
 * Starts the system package installer on an APK file: an ACTION_VIEW intent carries the file's URI
 * from FiskalApplicationBase.getFileUri.
 */
package co.torrafen.fiskal;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class ApkInstaller {
	/**
	 * Starts the system installer on the APK at that path.
	 */
	public static void install(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FiskalApplicationBase.getFileUri(context, new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK lets a non-activity context start it, and the read grant lets the installer
		// open a content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}
