/*
 * Extends the generated greenDAO open helper so its SQLite database file can be overwritten, from
 * any stream or from a raw resource. The file is resolved once in the constructor from the name
 * given to the super helper, so importDatabase and getDatabaseFilePath refer to the same file.
 */
package co.torrafen.fiskal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import co.torrafen.fiskal.dao.DaoMaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FiskalOpenHelper extends DaoMaster.OpenHelper {
	private final File databaseFile;
	private final Context context;

	public FiskalOpenHelper(Context context, String name, CursorFactory factory) {
		super(context, name, factory);
		this.context = context;
		databaseFile = context.getDatabasePath(name);
	}

	/**
	 * Writes the stream over this helper's database file and closes the stream.
	 */
	public void importDatabase(InputStream in) throws IOException {
		// The databases folder may not exist yet, and FileOutputStream would fail without it.
		databaseFile.getParentFile().mkdirs();
		try (InputStream input = in; OutputStream out = new FileOutputStream(databaseFile)) {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of stream, which ends the copy.
			while ((read = input.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		}
	}

	public void importDatabaseFromRaw(int resId) throws IOException {
		importDatabase(context.getResources().openRawResource(resId));
	}

	public String getDatabaseFilePath() {
		return databaseFile.getPath();
	}
}
