/*
 * File helpers for the serialized game controller in app-private storage, the external temp folder
 * and copying the preferences file to external storage. SaveGameTask writes bytes through
 * saveGameContext to "tarot.sav" or "taRestore.sav". loadGameCtrl reads them back through
 * readGameCtrl and prefers "tarot.sav". Most failures are logged and turned into null or 0
 * results; exportPreferencesToSdCard instead throws IOExceptions.
 */
package com.valtavik.ta.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.valtavik.ta.ctrl.TAGameCtrl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class FileUtils {

	/**
	 * Swallows every Throwable, including the NullPointerException from a null argument, so a
	 * finally block that cleans up cannot replace the outcome of the main work.
	 */
	public static void closeQuietly(final Closeable obj) {
		try {
			obj.close();
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Deletes the children of f depth first, so a directory's contents go before the directory
	 * itself, which File.delete refuses while it is non-empty. expirationDate counts days: -1
	 * deletes everything, and 7 deletes only entries modified more than 604800000 ms ago. The
	 * count includes deletions made by recursive calls, and no further children are visited once
	 * it reaches 50. f itself is never deleted, and a null listing is caught and logged.
	 */
	static int cleanCache(File f, final int expirationDate) {
		final int MAX_DELETED_ITEMS = 50;
		int deleted = 0;
		if (f == null) {
			return deleted;
		}
		if (f != null && f.isDirectory()) {
			try {
				for (final File child : f.listFiles()) {
					if (deleted >= MAX_DELETED_ITEMS) {
						break;
					}
					if (child.isDirectory()) {
						deleted += cleanCache(child, expirationDate);
					}
					// The long literals make the product a long, so large day counts do not
					// overflow int.
					if (expirationDate == -1 || child.lastModified() < System.currentTimeMillis() - expirationDate * 24l * 60l * 60l * 1000l) {
						if (child.delete()) {
							deleted++;
						}
					}
				}
			} catch (Exception ex) {
				Log.e("IOUtils", String.format("Failed to clean the cache, error %s", ex.getMessage()));
			}
		}
		return deleted;
	}

	/**
	 * Save game context
	 */
	public static void saveGameContext(final Context context, final ByteArrayOutputStream buffer,
			final String fileName, final boolean checkIfExists) {
		if (buffer == null) {
			return;
		}
		// IOExceptions from opening or writing are logged here. Other exceptions reach the caller;
		// SaveGameTask catches them.
		try {
			final File file = context.getFileStreamPath(fileName);
			// Skip when the file was written less than 4 s ago
			if (checkIfExists && file.exists()
					&& (System.currentTimeMillis() - file.lastModified()) < 4000L) {
				Log.w("Belote", "ALREADY EXISTING !! " + (System.currentTimeMillis() - file.lastModified()) / 1000L + " s");
			} else {
				Log.i("Belote", "SAVE GAME CONTEXT ! ");
				RandomAccessFile raf = null;
				FileOutputStream fos = null;
				try {
					raf = new RandomAccessFile(file, "rw");
					fos = new FileOutputStream(raf.getFD());
					fos.write(buffer.toByteArray());
				} finally {
					// The FileOutputStream shares the RandomAccessFile's file descriptor; both are
					// closed quietly.
					closeQuietly(raf);
					closeQuietly(fos);
				}
			}
		} catch (IOException ex) {
			Log.e("IOUtils", "Cannot serialize game context", ex);
		}
	}
	
	/**
	 * Load a game ctrl
	 */
	public static TAGameCtrl loadGameCtrl(final Context ctx) {
		// Returns null whenever "tarotChallenge.sav" exists. Otherwise it tries "tarot.sav" and
		// falls back to "taRestore.sav" when the first is missing or does not yield a TAGameCtrl.
		TAGameCtrl ctrl = null;
		if (!ctx.getFileStreamPath("tarotChallenge.sav").exists()) {
			final File file = ctx.getFileStreamPath("tarot.sav");
			if (file.exists()) {
				ctrl = readGameCtrl(file);
			}
			if (ctrl == null) {
				final File restorefile = ctx.getFileStreamPath("taRestore.sav");
				if (restorefile.exists()) {
					ctrl = readGameCtrl(restorefile);
				}
			}
		}
		return ctrl;
	}
	
	/**
	 * path is relative to the external storage root.
	 */
	public static boolean existsOnSdCard(final String path) {
		final File root = Environment.getExternalStorageDirectory();
		return new File(root, path).exists();
	}
	
	@SuppressWarnings({ "PMD.AvoidThrowingRawExceptionTypes", "PMD.AvoidCatchingGenericException" })
	private static TAGameCtrl readGameCtrl(final File file) {
		try {
			System.err.println("LOAD GAME CONTEXT ! size : " + file.length());
			final FileInputStream fis = new FileInputStream(file);
			final ObjectInputStream ois;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(fis));
			} catch (IOException e) {
				closeQuietly(fis);
				throw e;
			}
			try {
				final Object readObj = ois.readObject();
				if (!(readObj instanceof TAGameCtrl)) {
					return null;
				} else {
					return (TAGameCtrl) readObj;
				}
			} catch (Exception e) {
				Log.e("IOUtils", "Cannot get serialized context", e);
			} finally {
				try {
					ois.close();
				} finally {
					fis.close();
				}
			}
		} catch (IOException ex) {
			Log.e("IOUtils", "Cannot get serialized context", ex);
		}
		return null;
	}

	/**
		 * Returns directory used to store temp stuff, or null if the external storage is not writable
		 */
		public static File getTempDirectory() {
			// When storage is writable, a File is returned even if mkdirs could not create the
			// folder; cleanCache treats a path that is not a directory as nothing to delete.
			File temp = null;
			final File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()){
				temp = new File(root, "TarotAndr/temp");
				temp.mkdirs();
			}
	    	return temp;
	    }

	/**
	 * Gets preferences file
	 */
	public static File getPreferencesFile(final Activity taAbsAct) {
		// Builds dataDir/shared_prefs/<package>_preferences.xml, the file behind the default
		// shared preferences. It returns null when the package info or its data directory is
		// unavailable.
		File prefFile = null;
		String packageName = taAbsAct.getApplication().getPackageName();
		try {
			PackageInfo pInf = taAbsAct.getPackageManager().getPackageInfo(packageName, 0);
			if (pInf != null) {
	            ApplicationInfo aInf = pInf.applicationInfo;
	            if (aInf != null && aInf.dataDir != null) {
		        	prefFile = new File(aInf.dataDir, "shared_prefs/" + packageName + "_preferences.xml");
	            }
	        }
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("IOUtils", "Cannot find package : " + packageName, e);
		}
		return prefFile;
	}
	
	/**
	 * dstFile is relative to the external storage root, and missing parent directories are
	 * created. IOExceptions, including unwritable storage or a missing source, reach the caller;
	 * other exceptions are logged and reach it as IOExceptions.
	 */
	@SuppressWarnings({ "PMD.AvoidThrowingRawExceptionTypes", "PMD.AvoidCatchingGenericException", "PMD.AvoidReassigningParameters" })
	public static void exportPreferencesToSdCard(final String prefFile, String dstFile) throws IOException {
		FileOutputStream outStream = null;
	    FileInputStream inStream = null;
		try {
	        File dstDir = Environment.getExternalStorageDirectory();
	        if (!dstDir.canWrite()) {
	        	throw new IOException("Cannot write to sd");
	        }
	        File src = new File(prefFile);
	        File dst = new File(dstDir, dstFile);
	        if (!src.exists()) {
	        	throw new IOException("No pref file to export");
	        }
	        if (!dst.getParentFile().exists()) {
	        	dst.getParentFile().mkdirs();
	        }
	        inStream = new FileInputStream(src);
	        FileChannel fInChannel = inStream.getChannel();
	        outStream = new FileOutputStream(dst);
	        FileChannel fOutChannel = outStream.getChannel();
	        // Copies the whole source, from position 0 up to its size, in a single call.
	        fOutChannel.transferFrom(fInChannel, 0, fInChannel.size());
	        // Closing here lets close failures reach the caller as IOExceptions; the later quiet
	        // closes then have no effect.
	        fInChannel.close();
	        fOutChannel.close();
	        inStream.close();
	        outStream.close();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception e) {
			Log.e("IOUtils", "Cannot copy file to sd", e);
			throw new IOException(e.getMessage(), e);
		} finally {
			closeQuietly(inStream);
			closeQuietly(outStream);
		}
	}

}
