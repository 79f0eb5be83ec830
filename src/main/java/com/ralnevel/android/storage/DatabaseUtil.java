/*
 * Central access to the app's SQLite database. getmOpenHelper lazily builds one OpenHelper bound
 * to the application context, and getDatabaseInstance opens the writable database through it,
 * turning any failure into DbException. closeResource releases statements and cursors. On first
 * open, OpenHelper.onCreate reads the schema asset as UTF-8 text, strips comment lines and runs
 * each ';'-separated statement.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the app's single SQLiteOpenHelper. The schema is assets/schema.sql, run statement by
 * statement when the database is first created.
 */
public final class DatabaseUtil {

    public static final String DATABASE_NAME = "eventedge.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database instead of
     * onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String SCHEMA_FILE = "schema.sql";

    private static SQLiteOpenHelper mOpenHelper;

    private DatabaseUtil() {
    }

    /**
     * The helper of the application context, created on first use (and anew for a new
     * application instance).
     */
    public static synchronized SQLiteOpenHelper getmOpenHelper() {
        // The cast holds because this method is the only writer of mOpenHelper; the identity check
        // rebuilds the helper when the application context object differs.
        if (mOpenHelper == null || ((OpenHelper) mOpenHelper).context != EventEdgeApplication.getAppContext()) {
            mOpenHelper = new OpenHelper(EventEdgeApplication.getAppContext());
        }
        return mOpenHelper;
    }

    /**
     * The shared writable database. Callers never close it; they close only their cursors and
     * statements through closeResource.
     */
    public static SQLiteDatabase getDatabaseInstance() throws DbException {
        try {
            // The first call creates the database file and runs OpenHelper.onCreate.
            return getmOpenHelper().getWritableDatabase();
        } catch (Exception e) {
            throw new DbException("database not available", e);
        }
    }

    /**
     * Closes whichever of the two is not null.
     */
    public static void closeResource(SQLiteStatement statement, Cursor cursor) {
        // Exceptions from close are printed, never thrown, so cleanup in finally blocks cannot
        // replace an earlier error.
        try {
            if (statement != null) {
                statement.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        private final Context context;

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Whole-line "--" comments are dropped first, since they may hold a ";" themselves.
            StringBuilder sql = new StringBuilder();
            // Example: "CREATE TABLE a(x);\n-- old; note\nCREATE TABLE b(y);" loses its comment
            // line and yields two statements.
            for (String line : readSchema().split("\n")) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
            // A ';' inside a string literal or a trigger body would also split here, so statements
            // may use ';' only as their terminator.
            for (String statement : sql.toString().split(";")) {
                // Skips the empty piece after the last ';'.
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // one version only
        }

        private String readSchema() {
            InputStream in = null;
            try {
                in = context.getAssets().open(SCHEMA_FILE);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } catch (IOException e) {
                // Unchecked, so onCreate fails, getWritableDatabase throws, and
                // getDatabaseInstance reports DbException.
                throw new IllegalStateException("cannot read " + SCHEMA_FILE, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
