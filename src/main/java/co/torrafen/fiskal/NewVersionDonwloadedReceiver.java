/*
 * Handles DownloadManager completion broadcasts and installs the app update whose download id was
 * saved earlier in preferences. A broadcast is acted on only when its id equals the saved id. The
 * receiver then queries DownloadManager for that row, and a successful download's local file path
 * is passed to ApkInstaller.install.
 */
package co.torrafen.fiskal;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import timber.log.Timber;

public class NewVersionDonwloadedReceiver extends BroadcastReceiver {
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onReceive(Context context, Intent intent) {
		FiskalPreferences prefs = FiskalPreferences.getInstance(context);
		// -1 means no update download is pending, so both the saved id and a missing extra default
		// to it, and the check below then ignores the broadcast.
		long downloadingId = prefs.getLong(R.string.key_download_id, -1L);
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadingId != -1 && downloadId == downloadingId) {
            Timber.i("New APK download finished, installing...");
            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Any status other than STATUS_SUCCESSFUL, such as a failed download, is only
                // logged and nothing is installed.
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Timber.i("path %s", Uri.parse(uriString).getPath());
                    // getPath strips the URI scheme, giving ApkInstaller a file-system path.
                    ApkInstaller.install(context, Uri.parse(uriString).getPath());
                } else {
                    Timber.e("Download Failed");
                }
            } else {
                Timber.w("Empty row");
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
		
	}

	


}
