/*
 * Manages one readable and one writable SQLite handle for subclass adapters. Subclasses supply the
 * open helper through createHelper. Before work, ensureOpen opens the requested handle if it is
 * missing or closed; getDatabase then hands it out, and closeDatabases releases both. getExecutor
 * exposes the application's thread pool when the application is an AbstractGameApplication.
 */
package com.valtavik.library.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtavik.library.common.AbstractGameApplication;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class AbstractDbAdapter {

    // ===========================================================
    // Final Fields
    // ===========================================================

    protected final Object lock = new Object();
    protected final Context context;

    // ===========================================================
    // Fields
    // ===========================================================
    private SQLiteDatabase readableDb;
    /**
     * Both stay null until ensureOpen opens them.
     */
    private SQLiteDatabase writableDb;

    // ===========================================================
    // Constructors
    // ===========================================================

    protected AbstractDbAdapter(Context ctx) {
        this.context = ctx;
    }

    protected abstract SQLiteOpenHelper createHelper();

    /**
     * Initialize database helper and try to open databases
     *
     * @return true if database are ready to be used
     */
    protected final boolean ensureOpen(SQLiteOpenHelper dbHelper, boolean writable) {
        try {
            SQLiteDatabase dataBase = null;
            if (dbHelper == null) {
                // A new helper is made on every call that passes null; only the databases it opens
                // are kept.
                dbHelper = createHelper();
            }

            try {
                // The exception for a missing handle is treated like a closed handle, so the
                // branch below opens it.
                dataBase = getDatabase(writable);
            } catch (IllegalStateException ignore) {
            }
            // A readable request while only writableDb is open returns true through getDatabase's
            // fallback, without opening readableDb.
            if (dataBase == null || !dataBase.isOpen()) {
                if (!writable && (readableDb == null || !readableDb.isOpen())) {
                    return openReadable(dbHelper);
                } else if (writable && (writableDb == null || !writableDb.isOpen())) {
                    return openWritable(dbHelper);
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any other failure, including one from createHelper, is logged and reported as false.
            Log.e("AbsDbAdapter", "Cannot check data base ready ", e);
        }
        return false;
    }

    private boolean openWritable(SQLiteOpenHelper dbHelper) {
        try {
            this.writableDb = dbHelper.getWritableDatabase();
            return true;
        } catch (Exception e) {
            Log.e("AbsDbAdapter", "Cannot open writable database", e);
        }
        return false;
    }

    private boolean openReadable(SQLiteOpenHelper dbHelper) {
        try {
            this.readableDb = dbHelper.getReadableDatabase();
            return true;
        } catch (Exception e) {
            Log.e("AbsDbAdapter", "Cannot open readable database", e);
        }
        return false;
    }

    /**
     * A writable request never falls back; a readable one prefers readableDb, then writableDb. The
     * field is returned without an isOpen check, and IllegalStateException is thrown when none is
     * set.
     */
    protected final SQLiteDatabase getDatabase(boolean writable) {
        if (writable) {
            if (writableDb != null)
                return writableDb;
            throw new IllegalStateException("Write database not open");
        } else {
            if (readableDb != null)
                return readableDb;
            if (writableDb != null)
                return writableDb;
            throw new IllegalStateException("Databases not open");
        }
    }

    /**
     * Callers must handle null, returned when context is missing or the application is of another
     * type.
     */
    protected final ThreadPoolExecutor getExecutor() {
        if (context != null && context.getApplicationContext() instanceof AbstractGameApplication) {
            return ((AbstractGameApplication) context.getApplicationContext()).getExecutor();
        } else {
            return null;
        }
    }

    /**
     * Only open handles are closed and nulled; a handle that is already closed stays referenced,
     * and ensureOpen reopens it because it checks isOpen.
     */
    public final void closeDatabases() {
        if (writableDb != null && writableDb.isOpen()) {
            writableDb.close();
            writableDb = null;
        }
        if (readableDb != null && readableDb.isOpen()) {
            readableDb.close();
            readableDb = null;
        }
    }

}
