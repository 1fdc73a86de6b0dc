/*
 * Application base that sets up the shared state the app needs at startup and opens its database
 * in the background. onCreate turns the build flavour into a country and partner, sets the locale,
 * and fills static holders for resources, preferences, analytics and the session holder. It then
 * starts switchDaoSession on a worker thread. The worker builds the DaoSession under the shared
 * lock and calls notifyAll when done, and getDaoSession blocks on that lock until then. Static
 * helpers read statics that onCreate assigns, so they only work after onCreate has run.
 */
package co.torrafen.fiskal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import co.torrafen.fiskal.dao.DaoMaster;
import co.torrafen.fiskal.dao.DaoSession;
import co.torrafen.fiskal.dao.PostavkeDao;
import co.torrafen.fiskal.dao.RacuniDao;
import co.torrafen.fiskal.db.FiskalOpenHelper;
import co.torrafen.fiskal.fiskalizacija.FiskalCertificate;
import co.torrafen.fiskal.service.NotificationHelper;
import co.torrafen.fiskal.util.AnalyticsFiskalphone;
import co.torrafen.fiskal.util.Common;
import co.torrafen.fiskal.uvoz_izvoz.gd.UvozGD;
import co.torrafen.fiskal.versions.Country;
import co.torrafen.fiskal.versions.Flavours;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.browser.BrowserAllowList;
import net.openid.appauth.browser.Browsers;
import net.openid.appauth.browser.VersionRange;
import net.openid.appauth.browser.VersionedBrowserMatcher;

import t7.SessionHolder;

import timber.log.Timber;

abstract public class FiskalApplicationBase extends FiskalMultidexApplicationBase {
	/**
	 * flavourCountry and flavourPartner stay null until onCreate parses them from BuildConfig,
	 * while flavourPrice is fixed when the class loads.
	 */
	public static Flavours.Country flavourCountry;
	public static Flavours.Partner flavourPartner;
	public static Flavours.Price flavourPrice = BuildConfig.PRICE;
	/**
	 * mPrefs, mResources and packageName are static so static helpers can use them; helpers such
	 * as getStringByName or getStringArray throw NullPointerException if called before onCreate
	 * assigns them.
	 */
	public static FiskalPreferences mPrefs;
	protected static String packageName;
	private static SessionHolder sessionHolder;
	public static Country mCountry;
	public static Resources mResources;
	private static AnalyticsFiskalphone analytics;

    /**
     * Written by the worker thread and by the handler callback, and read outside the lock by
     * peekDaoSession, so volatile makes each write visible to other threads.
     */
    private volatile DaoSession daoSession;
    /**
     * Static monitor shared by every instance: it serialises session rebuilds and is what
     * getDaoSession waits on.
     */
    private static final Object lock = new Object();

	/**
	 * Limits AppAuth authorization flows to the browser matched by that package name and the
	 * Browsers.SBrowser signature set, at version 5.3 or later and opened as a custom tab; any
	 * browser that does not match is excluded.
	 */
	public static AuthorizationService createAuthService(Context context){
		AppAuthConfiguration appAuthConfig = new AppAuthConfiguration.Builder()
				.setBrowserMatcher(new BrowserAllowList(new VersionedBrowserMatcher("com.sec.android.app.sbrowser", Browsers.SBrowser.SIGNATURE_SET, true, VersionRange.atLeast("5.3"))))
				.build();
		return new AuthorizationService(context, appAuthConfig);
	}




	public static String getStringByName(String name) {
		// getIdentifier returns 0 when no string resource of that name exists in this package, so
		// an unknown name yields null instead of a Resources.NotFoundException.
		int res_id = mResources.getIdentifier(name, "string", packageName);

		if (res_id == 0)
			return null;
		return mResources.getString(res_id);
	}


	/**
	 * Replaces the shared UvozGD.worksheetNames list with lowercased copies of the worksheetNames
	 * array, for example "Artikli" becomes "artikli".
	 */
	private void loadWorksheetNames() {
		String[] worksheetNamesArray = getStringArray(R.array.worksheetNames);
		UvozGD.worksheetNames = new ArrayList<String>();
		for (String name : worksheetNamesArray) {
			UvozGD.worksheetNames.add(name.toLowerCase());
		}
	}

	public static Uri getFileUri(Context context, File file) {
		// From API 24 a content URI from the FileProvider is returned; below that, or when the
		// provider rejects the file, the plain file URI below is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try{
				return FileProvider.getUriForFile(context, getProviderAuthority(), file);
			}catch (IllegalArgumentException e){
				// fall back to a plain file URI with a relaxed VM policy
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
			}
		}
		return Uri.fromFile(file);
	}

	/**
	 * If no session exists yet, the caller waits on lock until the worker in switchDaoSession
	 * calls notifyAll in its finally block. It returns null if the open failed before assigning a
	 * session, or if the wait was interrupted first.
	 */
	public DaoSession getDaoSession() {
		Log.d("FiskalPhone", "getDaoSession before sync");
		synchronized (lock) {
			if (daoSession == null) {
				try {
					Log.d("FiskalPhone", "getDaoSession WAIT");
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("FiskalPhone", "getDaoSession");
			return daoSession;
		}
	}

	@Override
	public void onCreate() {
		try {
			// valueOf needs an enum constant named exactly like the flavour field, so "si" must be
			// a Flavours.Country constant; any mismatch stops startup with a RuntimeException
			// naming the flavour.
			flavourCountry = Flavours.Country.valueOf(BuildConfig.FLAVOR_country);
			flavourPartner = Flavours.Partner.valueOf(BuildConfig.FLAVOR_partner);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("product flavour not recognized " + BuildConfig.FLAVOR);
		}
		// Every Timber tag gets a prefix, so a tag "Sync" is logged as "Fiskalphone:Sync".
		Timber.plant(new Timber.DebugTree(){
            @Override
            protected void log(int priority, String tag, String message, Throwable throwable) {
                super.log(priority, "Fiskalphone:"+tag, message, throwable);
            }
        });
		// mCountry must be set before setLocale, which reads its locale.
		mCountry = flavourCountry.getCountry();
		setLocale(this);

		NotificationHelper.init(this);

		sessionHolder = new SessionHolder();
		Log.d("FiskalPhone", "FiskalApplicationBase onCreate");

		// These statics are assigned before loadWorksheetNames, which reaches mResources through
		// getStringArray.
		mResources = getResources();
		mPrefs = FiskalPreferences.getInstance(this);
		packageName = getPackageName();

		super.onCreate();

        // Analytics must exist before the database opens, because the open callback calls
        // getAnalytics().onDaoSessionOpened.
        initAnalytics();
		loadWorksheetNames();

		// Failures in crash-key setup or uploads folder creation go to Common.handleException and
		// do not stop startup.
		try{
			mPrefs.getString(R.string.key_oib_poduzetnika, "?");

			String operator = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCustomKey("operator", operator);
			crashlytics.setCustomKey("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			// Joins OIB, premises label and device label with slashes, using "?" for any missing
			// preference.
			crashlytics.setCustomKey("POS", mPrefs.getString(R.string.key_oib_poduzetnika, "?") + "/" + mPrefs.getString(R.string.key_oznaka_pp, "?") + "/" + mPrefs.getDeviceLabel());
			crashlytics.setCustomKey("email", mPrefs.getString(R.string.key_email, "?"));

			File uploadsFolder = new File(getFilesDir(), "uploads");
			if (!uploadsFolder.exists()){
				uploadsFolder.mkdir();
			}
		} catch (Exception e) {
			Common.handleException(this, e);
		}

		// openDatabase only starts the worker thread, so onCreate returns before the session
		// exists; callers reach it through getDaoSession.
		synchronized (lock) {
			openDatabase(getStartupMode(mPrefs));
		}
		Log.d("FiskalPhone", "FiskalApplicationBase onCreate finished");
	}

	/**
	 * Copies the application's current configuration, swaps in the country locale, and applies it
	 * to ctx's resources; it also changes the JVM default locale.
	 */
	public void setLocale(Context ctx) {
		Locale ln = mCountry.getLocale();
		Locale.setDefault(ln);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = ln;
		ctx.getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	public void switchDaoSession(String mode, Handler handler) {

		// Clears the old session's entity cache before the replacement is built.
		if (daoSession != null) {
			daoSession.clear();
		}
		new Thread(new Runnable(){

			@Override
			public void run() {
				Log.d("FiskalPhone", "switchDaoSession before sync");
				// Holding lock for the whole rebuild keeps getDaoSession callers waiting and makes
				// concurrent switches run one after another.
				synchronized (lock) {

					Message message = handler.obtainMessage();
                    try {
                        FiskalOpenHelper helper;

                        // Training copies the normal database file into a separate training
                        // database, and each demo mode loads a bundled raw snapshot. Any other
                        // mode opens the normal database and seeds it from inicijalna_baza only
                        // when its file is missing, so existing data is kept.
                        if (mode.equals(Common.MODE_TRAINING)) {
                            helper = new FiskalOpenHelper(FiskalApplicationBase.this, Common.MODE_TRAINING, null);
                            helper.importDatabase(new FileInputStream(getDatabasePath(Common.DBNAME)));
                        } else if (mode.equals(Common.MODE_DEMO_KAFIC)) {
                            helper = new FiskalOpenHelper(FiskalApplicationBase.this, Common.MODE_DEMO_KAFIC, null);
                            helper.importDatabaseFromRaw(R.raw.demo_kafic);
                        } else if (mode.equals(Common.MODE_DEMO_FRIZER)) {
                            helper = new FiskalOpenHelper(FiskalApplicationBase.this, Common.MODE_DEMO_FRIZER, null);
                            helper.importDatabaseFromRaw(R.raw.demo_frizer);
                        } else if (mode.equals(Common.MODE_DEMO_PLIN)) {
                            helper = new FiskalOpenHelper(FiskalApplicationBase.this, Common.MODE_DEMO_PLIN, null);
                            helper.importDatabaseFromRaw(R.raw.demo_plin);
                        } else if (mode.equals(Common.MODE_DEMO_AUTOPRAONA)) {
                            helper = new FiskalOpenHelper(FiskalApplicationBase.this, Common.MODE_DEMO_AUTOPRAONA, null);
                            helper.importDatabaseFromRaw(R.raw.demo_autopraona);
                        } else {
                            helper = new FiskalOpenHelper(FiskalApplicationBase.this, Common.DBNAME, null);
                            File file = new File(helper.getDatabaseFilePath());
                            if (!file.exists()) {
                                helper.importDatabaseFromRaw(R.raw.inicijalna_baza);
                            }
                        }

                        SQLiteDatabase db = helper.getWritableDatabase();
                        DaoMaster daoMaster = new DaoMaster(db);
                        // Assigned on the worker thread before notifyAll, so woken getDaoSession
                        // callers see it without waiting for the handler.
                        daoSession = daoMaster.newSession();

                        // Any mode other than normal (compared ignoring case) gets the demo OIB
                        // and demo certificate flag in its settings; training also marks every
                        // copied receipt with OznakaPP 'DEMO' and JIR '?'.
                        if (!mode.equalsIgnoreCase(Common.MODE_NORMAL)) {
                            String sql = "update POSTAVKE set " + PostavkeDao.Properties.Oib_poduzetnika.columnName + "='" + Common.OIB_DEMO + "', " + PostavkeDao.Properties.Demo_cert.columnName + "=1";
                            db.execSQL(sql);
                            if (mode.equalsIgnoreCase(Common.MODE_TRAINING)) {
                                sql = "update RACUNI set "+ RacuniDao.Properties.OznakaPP.columnName+"='DEMO', "+RacuniDao.Properties.Jir.columnName+"='?'";
                                db.execSQL(sql);
                            }
                        }

                        // what 1 carries the new session and what 0 carries the exception, so the
                        // handler callback can tell success from failure.
                        if (handler != null) {
                            message.what = 1;
                            message.obj = daoSession;
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        message.what = 0;
                        message.obj = e;
                    } finally {
                        // This runs on both success and failure, so the handler always gets a
                        // reply and every thread waiting in getDaoSession is woken.
                        message.sendToTarget();
                        lock.notifyAll();
                    }

                }
				Log.d("FiskalPhone", "switchDaoSession after sync");
			}}).start();
	}

	/**
	 * Returns the current session without waiting, so it can be null while the first open is
	 * running.
	 */
	static DaoSession peekDaoSession(FiskalApplicationBase fiskalApplicationBase) {
		return fiskalApplicationBase.daoSession;
	}

	/**
	 * Assigns without taking lock or calling notifyAll, so threads already waiting in
	 * getDaoSession are not woken by it.
	 */
	static void setDaoSession(FiskalApplicationBase fiskalApplicationBase, DaoSession daoSession) {
		fiskalApplicationBase.daoSession = daoSession;
	}

	/**
	 * Exposes the shared monitor so same-package code can synchronise with session rebuilds.
	 */
	static Object getLock() {
		return lock;
	}

	public static AnalyticsFiskalphone getAnalytics() {
		return analytics;
	}

	public static String getProviderAuthority(){
		 // The suffix ".provider" is added to APPLICATION_ID; FileProvider.getUriForFile accepts
		 // only an authority the provider is registered under.
		 return BuildConfig.APPLICATION_ID + ".provider";
	}

	public static SessionHolder getSessionHolder() {
		return sessionHolder;
	}



	public static FiskalPreferences getPreferences(){
		return mPrefs;
	}

	public static String[] getStringArray(int id){
		return mResources.getStringArray(id);
	}

	public static String getResourceString(int id){
		return mResources.getString(id);
	}

	private void initAnalytics() {
		analytics = new AnalyticsFiskalphone(this);
	}


	private void openDatabase(String startupMode) {
		// new Handler(Callback) binds to the calling thread's looper (the main thread when called
		// from onCreate), so the callback runs there after the worker posts its message.
		switchDaoSession(startupMode, new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					// Stores the same session the worker already assigned and reports it to
					// analytics.
					daoSession = (DaoSession) msg.obj;
                    getAnalytics().onDaoSessionOpened(daoSession);
				} else {
					Common.handleException(getApplicationContext(), (Exception) msg.obj);
                }
				// Returning true marks the message as handled.
				return true;
			}
		}));
	}


	public FiskalCertificate getFiskalCertificate() throws FiskalCertificate.FiskalCertificateException {
		// Calls FiskalCertificate.load on every call; load failures reach the caller as
		// FiskalCertificateException.
		return FiskalCertificate.load(this);
	}

	protected String getStartupMode(FiskalPreferences mPrefs) {
		// Reads the key_mode preference and falls back to the default_mode resource; it is
		// protected so subclasses can pick a different startup mode.
		return mPrefs.getStringOrDefaultRes(R.string.key_mode, R.string.default_mode);
	}

}
