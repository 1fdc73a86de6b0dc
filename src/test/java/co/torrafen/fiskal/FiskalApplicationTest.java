/*
 * Robolectric tests of the application class. They start it through the manifest, switch its
 * database session between modes, load the fiscal certificate, react to update-download broadcasts
 * and check how SimpleCursorLoader closes cursors. Replies to a session switch come back through
 * Handlers on the main looper, so the helpers poll and idle that looper until a reply arrives.
 */
package co.torrafen.fiskal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;
import androidx.loader.content.Loader;

import co.torrafen.fiskal.dao.DaoSession;
import co.torrafen.fiskal.dao.Postavke;
import co.torrafen.fiskal.dao.Racuni;
import co.torrafen.fiskal.fiskalizacija.FiskalCertificate;
import co.torrafen.fiskal.service.NotificationHelper;
import co.torrafen.fiskal.util.Common;
import co.torrafen.fiskal.uvoz_izvoz.gd.UvozGD;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FiskalApplicationTest {
	private FiskalApplicationBase app;
	/**
	 * The session that getDaoSession returned right after start; tests use it as the normal
	 * database.
	 */
	private DaoSession startSession;

	@Before
	public void setUp() throws Exception {
		// FileProvider caches its paths for each authority, and each test has a files folder of its own.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// setAccessible lets the test reach a field that FileProvider does not expose.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		app = (FiskalApplicationBase) RuntimeEnvironment.getApplication();
		startSession = app.getDaoSession();
		// Running queued main-looper work lets start-up work posted there finish before a test
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times, 10 ms apart, which is about five seconds, idling the main looper each
	 * time. On timeout it returns quietly and the caller's assertions fail instead.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Message switchTo(String mode) throws InterruptedException {
		// A one-element array lets the lambda store the reply, because locals captured by a lambda
		// must be effectively final.
		Message[] reply = new Message[1];
		app.switchDaoSession(mode, new Handler(msg -> {
			// Message.obtain copies the message because the looper recycles the delivered one
			// after handleMessage returns.
			reply[0] = Message.obtain(msg);
			return true;
		}));
		await(() -> reply[0] != null);
		return reply[0];
	}

	@Test
	public void startsThroughTheManifest() {
		// Start-up must have run: the flavour's locale became the default, worksheet names were
		// filled, and the folder, channel, Crashlytics key, main-database session and analytics
		// log exist.
		assertEquals(new Locale("sl", "SI"), Locale.getDefault());
		assertEquals(Arrays.asList("artikli", "grupe", "porezi"), UvozGD.worksheetNames);
		assertTrue(new File(app.getFilesDir(), "uploads").isDirectory());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.CHANNEL_ID));
		assertEquals("?/?/?", FirebaseCrashlytics.getInstance().keys.get("POS"));
		assertEquals(app.getDatabasePath(Common.DBNAME).getPath(), ((SQLiteDatabase) startSession.getDatabase().getRawDatabase()).getPath());
		// The tag has the logging class name after a prefix.
		assertTrue(ShadowLog.getLogsForTag("Fiskalphone:AnalyticsFiskalphone").stream().anyMatch(log -> log.msg.contains("session opened")));
	}

	@Test
	public void normalModeImportsTheInitialDatabaseOnlyOnce() throws Exception {
		assertNull(startSession.getPostavkeDao().loadAll().get(0).getOib_poduzetnika());
		// This bill must survive the switch; importing the initial database again would overwrite
		// the file and leave a count of 0.
		startSession.getRacuniDao().insert(new Racuni(null, "PP1", "jir"));

		Message reply = switchTo(Common.MODE_NORMAL);
		// what is 1 on success with the new session in obj, and 0 on failure with the exception in
		// obj.
		assertEquals(1, reply.what);
		assertSame(app.getDaoSession(), reply.obj);
		assertEquals(1, app.getDaoSession().getRacuniDao().count());
	}

	@Test
	public void trainingCopiesTheNormalDatabaseAsDemo() throws Exception {
		startSession.getRacuniDao().insert(new Racuni(null, "PP1", "jir"));

		assertEquals(1, switchTo(Common.MODE_TRAINING).what);
		Racuni racun = app.getDaoSession().getRacuniDao().loadAll().get(0);
		// Training copies the normal database and marks it as demo, rewriting bills and settings.
		assertEquals("DEMO", racun.getOznakaPP());
		assertEquals("?", racun.getJir());
		Postavke postavke = app.getDaoSession().getPostavkeDao().loadAll().get(0);
		assertEquals(Common.OIB_DEMO, postavke.getOib_poduzetnika());
		// Without the cast, assertEquals would be ambiguous between its long and Object overloads.
		assertEquals(1, (int) postavke.getDemo_cert());
	}

	@Test
	public void demoModeOpensItsBundledDatabase() throws Exception {
		assertEquals(1, switchTo(Common.MODE_DEMO_KAFIC).what);
		assertEquals("KAFIC", app.getDaoSession().getRacuniDao().loadAll().get(0).getOznakaPP());
		Postavke postavke = app.getDaoSession().getPostavkeDao().loadAll().get(0);
		assertEquals(Common.OIB_DEMO, postavke.getOib_poduzetnika());
		assertEquals(1, (int) postavke.getDemo_cert());
	}

	@Test
	public void failedSwitchAnswersWithTheException() throws Exception {
		// With the main database deleted, training has nothing to copy, so the switch fails.
		app.deleteDatabase(Common.DBNAME);
		Message reply = switchTo(Common.MODE_TRAINING);
		assertEquals(0, reply.what);
		assertTrue(reply.obj instanceof Exception);
	}

	@Test
	public void getDaoSessionWaitsForTheWorker() throws Exception {
		// Clearing the session makes getDaoSession block until a switch sets one.
		FiskalApplicationBase.setDaoSession(app, null);
		List<DaoSession> sessions = new CopyOnWriteArrayList<>();
		// Two waiters check that one finished switch wakes every blocked caller, not just one.
		Thread[] waiters = {new Thread(() -> sessions.add(app.getDaoSession())), new Thread(() -> sessions.add(app.getDaoSession()))};
		for (Thread waiter : waiters) {
			// Daemon threads cannot keep the JVM alive if a waiter never wakes.
			waiter.setDaemon(true);
			waiter.start();
		}
		// WAITING shows that both threads are blocked in getDaoSession before the switch starts.
		await(() -> Arrays.stream(waiters).allMatch(waiter -> waiter.getState() == Thread.State.WAITING));
		app.switchDaoSession(Common.MODE_DEMO_PLIN, new Handler(msg -> true));
		for (Thread waiter : waiters) {
			// The five-second join limit keeps a stuck waiter from hanging the test; the size
			// check then fails instead.
			waiter.join(5000);
		}
		assertEquals(2, sessions.size());
		assertNotNull(sessions.get(0));
	}

	@Test
	public void getStringByName() {
		// Looks up a string resource by its name, and gives null for an unknown name instead of
		// throwing.
		assertEquals("mode", FiskalApplicationBase.getStringByName("key_mode"));
		assertNull(FiskalApplicationBase.getStringByName("no_such_string"));
	}

	@Test
	public void getFileUri() {
		Uri inside = FiskalApplicationBase.getFileUri(app, new File(app.getFilesDir(), "a.apk"));
		assertEquals("content", inside.getScheme());
		assertEquals(FiskalApplicationBase.getProviderAuthority(), inside.getAuthority());
		// A file outside the files folder gets a file URI instead of a content URI.
		assertEquals("file", FiskalApplicationBase.getFileUri(app, new File(app.getCacheDir(), "a.apk")).getScheme());
	}

	@Test
	public void authServiceChoosesNoOtherBrowser() {
		// A fake Chrome install with a browsable http/https filter gives AppAuth a browser it
		// could pick.
		ComponentName chrome = new ComponentName("com.android.chrome", "Main");
		PackageInfo info = new PackageInfo();
		info.packageName = chrome.getPackageName();
		info.versionName = "100";
		info.signatures = new Signature[] {new Signature("00")};
		shadowOf(app.getPackageManager()).installPackage(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chrome);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chrome, filter);

		assertNotNull(new AuthorizationService(app).getBrowserDescriptor());
		// The stock service finds that browser, but the app's service reports none.
		assertNull(FiskalApplicationBase.createAuthService(app).getBrowserDescriptor());
	}

	@Test
	public void loadsTheFiscalCertificate() throws Exception {
		// No certificate file exists yet, so loading throws even though a password is set.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("certificate_password", "lozinka").commit();
		assertThrows(FiskalCertificate.FiskalCertificateException.class, app::getFiskalCertificate);

		// Places the test keystore where FiskalCertificate.load reads it.
		Files.copy(getClass().getResourceAsStream("/fiskal.p12"), new File(app.getFilesDir(), FiskalCertificate.FILE_NAME).toPath());
		assertNotNull(app.getFiskalCertificate().privateKey);
		assertEquals("CN=Fiskal", app.getFiskalCertificate().certificate.getSubjectX500Principal().getName());

		// Each call reads the file and password again, so the wrong password makes KeyStore.load
		// fail.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("certificate_password", "kriva").commit();
		assertThrows(FiskalCertificate.FiskalCertificateException.class, app::getFiskalCertificate);
	}

	private long download(int status) {
		DownloadManager manager = app.getSystemService(DownloadManager.class);
		// The destination is in the files folder, so getFileUri maps it to a content URI that the
		// installer can read.
		long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/fiskal.apk"))
				.setDestinationUri(Uri.fromFile(new File(app.getFilesDir(), "fiskal.apk"))));
		// The status on the shadow request decides whether the completed download counts as
		// successful or failed.
		shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
		return id;
	}

	private void downloadComplete(long savedId, long id) {
		// download_id holds the id of the awaited update download, which is compared with the id
		// in the broadcast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("download_id", savedId).commit();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling delivers the broadcast to the receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void finishedUpdateDownloadStartsTheInstaller() {
		long id = download(DownloadManager.STATUS_SUCCESSFUL);
		downloadComplete(id, id);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/vnd.android.package-archive", started.getType());
		assertEquals(FiskalApplicationBase.getFileUri(app, new File(app.getFilesDir(), "fiskal.apk")), started.getData());
		assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void otherOrFailedDownloadsInstallNothing() {
		long id = download(DownloadManager.STATUS_SUCCESSFUL);
		// An id one off the saved one is ignored, and a matching but failed download is only
		// logged.
		downloadComplete(id + 1, id);
		long failed = download(DownloadManager.STATUS_FAILED);
		downloadComplete(failed, failed);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("Fiskalphone:NewVersionDonwloadedReceiver").stream().anyMatch(log -> log.msg.equals("Download Failed")));
	}

	@Test
	public void cursorLoaderClosesReplacedAndResetCursors() throws Exception {
		// The subclass returns an empty one-column cursor, so no database is needed.
		SimpleCursorLoader loader = new SimpleCursorLoader(app) {
			@Override
			public Cursor loadInBackground() {
				return new MatrixCursor(new String[] {"_id"});
			}
		};
		List<Cursor> delivered = new ArrayList<>();
		loader.registerListener(0, (Loader<Cursor> l, Cursor data) -> delivered.add(data));
		loader.startLoading();
		// loadInBackground runs off the main thread, so the first delivery comes later through the
		// looper.
		await(() -> !delivered.isEmpty());
		Cursor first = delivered.get(0);

		Cursor second = new MatrixCursor(new String[] {"_id"});
		loader.deliverResult(second);
		assertSame(second, delivered.get(1));
		// A newly delivered cursor closes the one it replaces.
		assertTrue(first.isClosed());

		// After reset, the held cursor is closed, and a cursor delivered later is closed at once
		// without reaching the listener, so the count stays 2.
		loader.reset();
		assertTrue(second.isClosed());
		Cursor late = new MatrixCursor(new String[] {"_id"});
		loader.deliverResult(late);
		assertTrue(late.isClosed());
		assertEquals(2, delivered.size());
	}
}
