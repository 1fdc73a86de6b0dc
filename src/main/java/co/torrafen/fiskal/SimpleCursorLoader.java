package co.torrafen.fiskal;

import android.content.Context;
import android.database.Cursor;

public abstract class SimpleCursorLoader extends o0.a_2<Cursor> {
    private Cursor currentCursor;

    public SimpleCursorLoader(Context context) {
	    super(context);
    }

    @Override
    public abstract Cursor E();

	/**
	 * When k() is true, the incoming cursor is closed and not stored.
	 */
	@Override public void f(Cursor newCursor) {
        if (k()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }

        Cursor old = currentCursor;
        currentCursor = newCursor;

        if (l()) {
            super.f(newCursor);
        }

        // The previous cursor is closed only after the new one has been handed on, and never when
        // it is the same object.
        if (old != null && old != newCursor && (!old.isClosed())) {
            old.close();
        }
    }

    @Override
    public void F(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void s() {
        b();
    }

    /**
     * The held cursor is closed and dropped, so a later r() call reaches h().
     */
    @Override protected void q() {
        super.q();
        s();

        if (currentCursor != null && !currentCursor.isClosed()) {
            currentCursor.close();
        }
        currentCursor = null;
    }

    @Override protected void r() {
        if (currentCursor != null) {
            f(currentCursor);
        }
        // h() runs when y() is true or when no cursor is held.
        if (y() || currentCursor == null) {
            h();
        }
    }
}
