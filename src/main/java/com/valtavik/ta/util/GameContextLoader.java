/*
 * Loads a saved game controller from one of two backends, chosen by the "ShouldSaveInDB" boolean
 * setting (default true). On the database path it reads bytes from the game DB and deserializes
 * them with Java serialization, accepting the result only if it is a TAGameCtrl. On the file path
 * it delegates to FileUtils. hasSavedGame checks the same setting, asking the database or looking
 * for either of two save files. Failures are logged and turned into null or false.
 * SecureRandomSource adapts PRNGFixes.generateSeed to the ByteSource interface.
 */
package com.valtavik.ta.util;

import android.content.Context;
import android.util.Log;

import com.valtavik.library.common.PRNGFixes;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.ctrl.ByteSource;
import com.valtavik.ta.ctrl.TAGameCtrl;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Loads and checks the saved game context
 */
public final class GameContextLoader {

    /**
     * Load the saved {@link TAGameCtrl} (if any)
     * 
     * @param activity
     *            the current associated activity to application
     * @return the saved game context (if any), null otherwise
     */
    public static TAGameCtrl loadGameCtrl(final TAAbstractActivity activity) {
        // The start time feeds the timing log in the outer finally, which runs on every return
        // path, including after exceptions.
        final long start = System.currentTimeMillis();
        final boolean shouldSaveInDB = activity.getBooleanSetting("ShouldSaveInDB", true);
        try {
            if (shouldSaveInDB) {
                final byte[] bytes = activity.getGameDb().loadGame(false);
                // Null bytes mean nothing is stored, so null is returned without opening streams.
                if (bytes != null) {
                    final ByteArrayInputStream input = new ByteArrayInputStream(bytes);
                    final ObjectInputStream stream = new ObjectInputStream(input);
                    try {
                        final Object context = stream.readObject();
                        // A deserialized object of any other type gives null instead of a
                        // ClassCastException.
                        if (context instanceof TAGameCtrl) {
                            return (TAGameCtrl) context;
                        }
                        return null;
                    } catch (final Exception e) {
                        // A read or class failure is logged here, then the streams are closed and
                        // null is returned.
                        Log.e("TAGameCtrlUtils", "Cannot get serialized context", e);
                    } finally {
                        try {
                            stream.close();
                        } finally {
                            // The nested finally still runs reset and close on the byte input if
                            // stream.close throws.
                            input.reset();
                            input.close();
                        }
                    }
                    return null;
                }
                return null;
            } else {
                // File mode hands loading to FileUtils with the application context.
                return FileUtils.loadGameCtrl(activity.getApplicationContext());
            }
        } catch (final Exception e) {
            Log.e("TAGameCtrlUtils", "Could not load game context", e);
            return null;
        } finally {
            // The log names the backend used and the elapsed milliseconds.
            Log.i("TAGameCtrlUtils", "LOADING GAME CONTEXT (" + (shouldSaveInDB ? "DB" : "FILE") + ") took... "
                    + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Check whether or not there is a saved game in application
     * 
     * @param activity
     *            the current associated activity
     * @return <code>true</code> if there is a saved game, <code>false</code> otherwise
     */
    public static boolean hasSavedGame(final TarotAfricainActivity activity) {
        try {
            // Same setting and default as loadGameCtrl, so both methods look at the same storage.
            final boolean shouldSaveInDB = activity.getBooleanSetting("ShouldSaveInDB", true);
            if (shouldSaveInDB) {
                return activity.getGameDb().hasGame(false);
            } else {
                final Context context = activity.getApplicationContext();
                // Either save file counts as a saved game; tarot.sav is checked first and
                // taRestore.sav only if it is absent.
                if (context.getFileStreamPath("tarot.sav").exists()) {
                    return true;
                }
                return context.getFileStreamPath("taRestore.sav").exists();
            }
        } catch (final Exception e) {
            Log.e("TAGameCtrlUtils", "Could not check saved game context", e);
            // Any error is reported as no saved game.
            return false;
        }
    }

    /**
     * Supplies random bytes from {@link PRNGFixes}
     */
    public static final class SecureRandomSource implements ByteSource {
        @Override
        public final byte[] getBytes() {
            return PRNGFixes.generateSeed();
        }
    }
}
