package co.torrafen.fiskal;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor currentCursor;

    public SimpleCursorLoader(Context context) {
	    super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

	/**
	 * When isReset() is true, the incoming cursor is closed and not stored.
	 */
	@Override public void deliverResult(Cursor newCursor) {
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }

        Cursor old = currentCursor;
        currentCursor = newCursor;

        if (isStarted()) {
            super.deliverResult(newCursor);
        }

        // The previous cursor is closed only after the new one has been handed on, and never when
        // it is the same object.
        if (old != null && old != newCursor && (!old.isClosed())) {
            old.close();
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * The held cursor is closed and dropped, so a later onStartLoading() call reaches forceLoad().
     */
    @Override protected void onReset() {
        super.onReset();
        onStopLoading();

        if (currentCursor != null && !currentCursor.isClosed()) {
            currentCursor.close();
        }
        currentCursor = null;
    }

    @Override protected void onStartLoading() {
        if (currentCursor != null) {
            deliverResult(currentCursor);
        }
        // forceLoad() runs when takeContentChanged() is true or when no cursor is held.
        if (takeContentChanged() || currentCursor == null) {
            forceLoad();
        }
    }
}
