package co.torrafen.fiskal.util;

import android.content.Context;

import co.torrafen.fiskal.dao.DaoSession;
import timber.log.Timber;

/**
 * No analytics service is linked in, so events are logged.
 */
public class AnalyticsFiskalphone {
	public AnalyticsFiskalphone(Context context) {
	}

	public void onDaoSessionOpened(DaoSession daoSession) {
		Timber.i("database session opened");
	}
}
