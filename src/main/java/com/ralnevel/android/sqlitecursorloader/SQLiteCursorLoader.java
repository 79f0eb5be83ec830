/*
 * AsyncTaskLoader that runs one or more raw queries on the helper's readable database in the
 * background and hands back a single cursor. It caches the last delivered cursor in lastCursor and
 * redelivers it on restart. Each cursor is closed once a newer one replaces it, once its load is
 * cancelled, or when the loader is reset.
 */
package com.ralnevel.android.sqlitecursorloader;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Loads a cursor from raw SQL in the background. With several queries the result is one cursor
 * over the rows of all of them, in query order.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteOpenHelper helper;
    private final ArrayList<String> queries = new ArrayList<>();
    /**
     * Parallel to queries: entry i holds the arguments of query i.
     */
    private final ArrayList<String[]> args = new ArrayList<>();
    private Cursor lastCursor;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String rawQuery, String[] args) {
        super(context);
        this.helper = helper;
        this.queries.add(rawQuery);
        this.args.add(args);
    }

    /**
     * Query i is run with argsPerQuery.get(i).
     */
    public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, ArrayList<String> queries, ArrayList<String[]> argsPerQuery) {
        super(context);
        this.helper = helper;
        this.queries.addAll(queries);
        this.args.addAll(argsPerQuery);
    }

    @Override
    public Cursor loadInBackground() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor[] cursors = new Cursor[queries.size()];
        for (int i = 0; i < cursors.length; i++) {
            // When fewer argument arrays than queries are given, the remaining queries run with
            // null arguments.
            cursors[i] = db.rawQuery(queries.get(i), i < args.size() ? args.get(i) : null);
            // fills the cursor window here, off the main thread
            cursors[i].getCount();
        }
        // A single cursor goes back unwrapped.
        Cursor cursor = cursors.length == 1 ? cursors[0] : new MergeCursor(cursors);
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A reset loader has no consumer left, so the late result is closed.
        if (isReset()) {
            closeCursor(cursor);
            return;
        }
        Cursor oldCursor = lastCursor;
        lastCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is delivered, so the consumer never
        // holds a closed cursor; the same cursor redelivered is kept open.
        if (oldCursor != null && oldCursor != cursor) {
            closeCursor(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        if (lastCursor != null) {
            deliverResult(lastCursor);
        }
        // Reloads when content changed while the loader was stopped, or when nothing is cached
        // yet.
        if (takeContentChanged() || lastCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        closeCursor(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        closeCursor(lastCursor);
        lastCursor = null;
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
