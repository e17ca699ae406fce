/*
 * Runs one Drive request at a time for an activity. The public sync, read, write and clean methods
 * each store an operation code from 1 to 4 and launch the sign-in intent. The activity must then
 * pass its result to onActivityResult, which builds the Drive clients and starts the continuation
 * chain for the stored operation. Those continuations call back into readFile, updateFile,
 * createFile and deleteFile, and the listeners at the end report through handleError or toasts.
 * Operation, silent and contentToWrite are adapter fields read only later, so a call made before
 * the previous result arrives replaces the pending request.
 */
package com.valtavik.library.common.games;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.RequestCallback;
import com.google.android.gms.common.util.IOUtils;
import com.valtavik.library.common.Prioritized;
import com.valtavik.library.common.R;
import com.valtavik.library.common.Rankable;
import com.valtavik.library.common.Tagged;
import com.valtavik.library.common.gdrive.GdriveException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class GDriveAdapter {
    /**
     * Searched for in the folder and given to a file that createFile makes; the read and save
     * listeners also log it.
     */
    String fileName;
    /**
     * Serves both as the startActivityForResult request code and as the key passed to
     * RequestCallback.startRequest and completeRequest.
     */
    int requestCode;
    static int errorCode;
    /**
     * Receives content that is read; its runtime type picks text or stream reading in
     * ContentDownloadContinuation.
     */
    Tagged dataSource;
    /**
     * Holds 1 for sync, 2 for read, 3 for write and 4 for clean; signIn stores it and
     * onActivityResult switches on it.
     */
    private int operation;
    /**
     * Copied into the read and save listeners when onActivityResult attaches them, so a later
     * change does not reach a chain already running.
     */
    private boolean silent;
    DriveClient driveClient;
    /**
     * Read only when updateFile's continuation has the contents open, so it must still be set at
     * that point. A File, a String or a byte[] is written; any other value, null included, writes
     * nothing.
     */
    Object contentToWrite;
    GoogleSignInClient signInClient;
    /**
     * Held weakly so the adapter does not keep the activity alive. getActivity returns null once
     * the activity is collected or clearAdapter has run, and each step checks for that.
     */
    private WeakReference<Activity> activityRef;
    DriveResourceClient driveResourceClient;
    private WeakReference<ProgressDialog> progressDialogRef;

    /**
     * Creates the adapter of one Drive request of the activity. The request code comes back with
     * the sign-in result; fileName and dataSource serve read and write (the data source gets the
     * content read, as a {@link Prioritized} text or a {@link Rankable} stream).
     */
    public GDriveAdapter(Activity activity, int requestCode, String fileName, Tagged dataSource) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.requestCode = requestCode;
        this.fileName = fileName;
        this.dataSource = dataSource;
    }

    /** Syncs the Drive space. Returns false when the activity is gone. */
    public final boolean sync() {
        return signIn(1, false);
    }

    /** Reads fileName and hands its content to the data source. */
    public final boolean read(boolean silent) {
        return signIn(2, silent);
    }

    /** Writes contents (a File, a String or a byte[]) to fileName, creating it when missing. */
    public final boolean write(Object contents, boolean silent) {
        this.contentToWrite = contents;
        // Stored before signIn so the write chain that onActivityResult starts later can find it.
        return signIn(3, silent);
    }

    /** Deletes the files this library tagged on Drive. */
    public final boolean clean() {
        return signIn(4, false);
    }

    /**
     * Afterwards getActivity returns null, so signIn and onActivityResult return false; fileName,
     * requestCode and dataSource are kept.
     */
    public final void clearAdapter() {
        Log.d("GDriveAdapt", ">>> Clear gDrive adapter");
        driveResourceClient = null;
        activityRef = null;
        contentToWrite = null;
        progressDialogRef = null;
        driveClient = null;
        if (signInClient != null) {
            signInClient = null;
        }
    }

    /**
     * Returns true only for a GdriveException with code -999. The complete listeners then call
     * signIn again for the same operation instead of reporting.
     */
    static boolean isSignInRequired(Exception e) {
        if (e instanceof GdriveException) {
            if (((GdriveException)e).getErrorCode() == -999)
                return true;
        }
        return false;
    }

    /**
     * Returns false only when the activity is gone. A true result means the intent was launched,
     * not that the request succeeded. Operation and silent are stored first because
     * onActivityResult reads them when the result comes back.
     */
    final boolean signIn(int operation, boolean silent) {
        Log.i("GDriveAdapt", ">>> Start sign in GDrive with intent");
        Activity activity = getActivity();
        if (activity == null) return false;
        this.operation = operation;
        this.silent = silent;
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(activity);
        boolean useAppFolder = sharedPref.getBoolean("useAppFolder", true);
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.f)
                .a(Drive.c);
        // Drive.b is added only when useAppFolder is false, and getAppFolder reads the same
        // preference later; changing it in between makes the sign-in options and the folder choice
        // disagree.
        if (!useAppFolder)
            builder.a(Drive.b);
        GoogleSignInOptions signInOptions = builder.c();
        signInClient = GoogleSignIn.a(activity, signInOptions);
        Intent signInIntent = signInClient.a();
        signInIntent.putExtra("gDriveAdapterId", requestCode);
        // The listeners and handleError later call completeRequest with this same code.
        if (activity instanceof RequestCallback)
            ((RequestCallback) activity).startRequest(requestCode, this);
        activity.startActivityForResult(signInIntent, requestCode);
        return true;
    }

    final Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Gives the folder every file operation works in. With useAppFolder true, the default, it
     * returns driveResourceClient.b(). Otherwise it returns the folder that
     * FolderQueryContinuation resolves from driveResourceClient.a(), where create decides whether
     * a missing folder is made or the chain fails with -12.
     */
    private Task<DriveFolder> getAppFolder(Activity activity, boolean create) {
        // APP_FOLDER or com.playnywhere folder
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(activity);
        boolean useAppFolder = sharedPref.getBoolean("useAppFolder", true);
        if (useAppFolder) {
            Log.d("GDriveAdapt", ">>> Use APP_FOLDER ");
            return driveResourceClient.b();
        } else
            return driveResourceClient.a().continueWithTask(
                    new FolderQueryContinuation(this, create, activity));
    }

    /**
     * Hands the text read to the data source. Returns 0 when its rank is 0, and -14 otherwise;
     * handleError shows -14 as the "cannot read" message. ContentWriteResultContinuation later
     * turns a non-zero status into a failed task.
     */
    static int readTextContent(DriveContents driveContents, Prioritized prioritized)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(driveContents.d()));
        StringBuilder builder = new StringBuilder();
        // The whole stream is collected in chunks of 8192 chars before ranking, so getRank sees
        // the complete text; InputStreamReader decodes it with the default charset.
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1)
            builder.append(buffer, 0, count);
        return prioritized.getRank(builder.toString()) == 0 ? 0 : -14;
    }

    /**
     * Hands the content stream to the data source, with the same status rule as readTextContent: 0
     * when the rank is 0, otherwise -14.
     */
    static int readStreamContent(DriveContents driveContents, Rankable rankable) {
        // The stream reads through the file descriptor of driveContents.c() and reaches getRank
        // unread, so getRank decides how much of it to consume.
        FileInputStream is = new FileInputStream(driveContents.c().getFileDescriptor());
        return rankable.getRank(is) == 0 ? 0 : -14;
    }

    /**
     * Does nothing once the activity is gone. It first cancels a showing progress dialog, then
     * shows the message, formatted with param when param is non-null. A messageID of -1, given by
     * handleError for unmapped codes, only cancels the dialog.
     */
    private void showToast(int messageID, String param) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (progressDialogRef != null) {
            ProgressDialog dialog = progressDialogRef.get();
            if (dialog != null && dialog.isShowing()) dialog.cancel();
        }
        if (messageID != -1) {
            String message = param == null ?
                    activity.getString(messageID) : activity.getString(messageID, param);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the file read-only and continues with ContentDownloadContinuation. Without an activity
     * or client it fails with -10, which handleError shows as the restoring-data error.
     */
    final Task<Void> readFile(DriveFile driveFile) {
        Activity activity = getActivity();
        if (activity != null && driveResourceClient != null) {
            Log.d("GDriveAdapt", ">>> Read Drive file");
            return driveResourceClient.a(driveFile, DriveFile.MODE_READ_ONLY)
                    .continueWithTask(new ContentDownloadContinuation(this));
        }
        Log.e("GDriveAdapt", ">>> Activity or driveResClient null, stopping");
        return Tasks.forException(new GdriveException(-10));
    }

    /**
     * Opens the file write-only, writes contentToWrite, then passes the contents to
     * driveResourceClient with a change set holding the current date. Each stage has its own
     * handleError code: -24 if writing throws, -22 if building the change set or that last call
     * throws, -23 if the opening call throws at once, and -21 without an activity or client.
     */
    final Task<Void> updateFile(DriveFile driveFile) {
        Activity activity = getActivity();
        if (activity != null && driveResourceClient != null) {
            try {
                return driveResourceClient.a(driveFile, DriveFile.MODE_WRITE_ONLY)
                        .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                            @Override
                            public Task<Void> then(Task<DriveContents> task) {
                                // Get content and write it
                                DriveContents content = task.getResult();
                                // If opening failed, getResult above has already thrown outside
                                // these try blocks. The chain then fails with that exception, and
                                // SaveCompleteListener reports it as -26 with its message.
                                try {
                                    writeContents(task.getResult(), contentToWrite);
                                } catch (Exception e) {
                                    return Tasks.forException(
                                            new GdriveException(-24, e));
                                }
                                // execute update changes
                                try {
                                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                            .a(new Date())
                                            .a();
                                    Log.d("GDriveAdapt", ">>> Commit content");
                                    return driveResourceClient.a(content, changeSet);
                                } catch (Exception e) {
                                    return Tasks.forException(
                                            new GdriveException(-22, e));
                                }
                            }
                        });
            } catch (Exception e) {
                return Tasks.forException(new GdriveException(-23, e));
            }
        }
        Log.e("GDriveAdapt", "Activity or driveResClient null, stopping");
        return Tasks.forException(new GdriveException(-21));
    }

    /**
     * Writes by runtime type. A File is copied through channels onto the file descriptor of
     * driveContents.c(); a String is written as getBytes() in the default charset; a byte[] is
     * written as is. Other types, null included, write nothing and throw nothing.
     */
    static void writeContents(DriveContents driveContents, Object contents) throws IOException {
        if (contents instanceof File) {
            FileOutputStream outputStream = null;
            FileInputStream inputStream = null;
            try {
                outputStream = new FileOutputStream(driveContents.c().getFileDescriptor());
                inputStream = new FileInputStream((File)contents);
                try {
                    FileChannel src = inputStream.getChannel();
                    FileChannel dest = outputStream.getChannel();
                    dest.transferFrom(src, 0, src.size());
                    src.close();
                    dest.close();
                    inputStream.close();
                    outputStream.close();
                } catch (IOException e) {
                    // IOExceptions go up to updateFile, which turns them into -24. Other
                    // exceptions from the copy are only logged, so the write goes on to the commit
                    // step.
                    throw e;
                } catch (Exception e) {
                    Log.e("IOUtils", "Cannot copy files", e);
                }
            } finally {
                // close readable and writable in the order they are opened
                if (outputStream != null) IOUtils.closeQuietly(outputStream);
                if (inputStream != null) IOUtils.closeQuietly(inputStream);
            }
        } else if (contents instanceof String) {
            OutputStream outputStream = null;
            Log.d("GDriveAdapt", ">>> Write String Size : " + ((String)contents).length());
            try {
                outputStream = driveContents.e();
                outputStream.write(((String)contents).getBytes());
            } finally {
                if (outputStream != null) IOUtils.closeQuietly(outputStream);
            }
        } else if (contents instanceof byte[]) {
            OutputStream outputStream = null;
            Log.d("GDriveAdapt", ">>> Write byte[] : " + ((byte[])contents).length);
            try {
                outputStream = driveContents.e();
                outputStream.write((byte[])contents);
            } finally {
                if (outputStream != null) IOUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Builds a change set from "text/plain", fileName, the custom key with "true" (the pair the
     * clean chain searches for) and the current date, and creates the file in the folder. It then
     * hands the new DriveFile to updateFile, so content goes in through the same path as for an
     * existing file. A synchronous throw becomes -25, the cannot-create-file message; without an
     * activity or client the result is -21.
     */
    final Task<Void> createFile(final DriveFolder folder, final String fileName) {
        Log.i("GDriveAdapt", ">>> Creating new content file " + fileName);
        Activity activity = getActivity();
        if (activity != null && driveResourceClient != null) {
            try {
                final CustomPropertyKey key = new CustomPropertyKey("playnywhere", 1);
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .b("text/plain")
                        .c(fileName)
                        .a(key, "true")
                        .a(new Date())
                        .a();
                // create empty file
                Task<DriveFile> fileTask = driveResourceClient.a(folder, changeSet);
                return fileTask.continueWithTask(new Continuation<DriveFile, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<DriveFile> task) {
                        Log.d("GDriveAdapt", ">>>File " + fileName + " created without content : "
                                + task.getResult().a().toString());
                        return updateFile(task.getResult());
                    }
                });
            } catch (Exception e) {
                return Tasks.forException(new GdriveException(-25, e));
            }
        }
        Log.e("GDriveAdapt", "Activity or driveResClient null, stopping");
        return Tasks.forException(new GdriveException(-21));
    }

    /**
     * Passes metadata.a().a() to driveResourceClient and returns its task. With the activity or
     * client gone it fails with a plain Exception rather than a GdriveException.
     */
    final Task<Void> deleteFile(final Metadata metadata) {
        Log.d("GDriveAdapt", ">>> Delete file " + metadata.d());
        Activity activity = getActivity();
        if (activity != null && driveResourceClient != null) {
            return driveResourceClient.a(metadata.a().a());
        }
        Log.e("GDriveAdapt", "Activity or mDriveResourceClient null, stopping");
        return Tasks.forException(new Exception(
                ">>> Activity or mDriveResourceClient null, stopping"));
    }

    /** Handles results of Sign-In. */
    public final boolean onActivityResult(int requestCode, int resultCode) {
        Activity activity = getActivity();
        if (activity == null) return false;
        // Returns true for its own request code whatever the result code is. A result other than
        // RESULT_OK starts nothing and never reaches handleError, so completeRequest is not called
        // for it.
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("GDriveAdapt", "Signed in successfully.");
                // Continue with a pending request, if any.
                driveResourceClient = Drive.b(activity,
                        GoogleSignIn.a(activity));
                // Both clients are rebuilt from the signed-in account on every successful result,
                // replacing any from an earlier request.
                driveClient = Drive.a(activity, GoogleSignIn.a(activity));
                // Uses the operation stored by the latest signIn; a value outside 1 to 4 does
                // nothing.
                switch (operation) {
                    case 1: {
                        Log.d("GDriveAdapt", ">>> Sync GDrive space");
                        Activity activity1 = getActivity();
                        if (activity1 != null && driveClient != null) {
                            Task<Void> task = driveClient.a();
                            task.addOnCompleteListener(activity1, new SyncCompleteListener(GDriveAdapter.this));
                        } else Log.e("GDriveAdapt", "Activity or driveClient null, stopping");
                    } break;
                    case 4: {
                        Log.d("GDriveAdapt", ">>> Clean GDrive files");
                        Activity activity1 = getActivity();
                        if (activity1 != null && driveResourceClient != null) {
                            // With create false, a missing folder fails the chain with -12 and
                            // CleanCompleteListener shows its error toast.
                            Task<DriveFolder> task0 = getAppFolder(activity1, false);
                            Task<Void> task = task0.continueWithTask(new CleanQueryContinuation(GDriveAdapter.this));
                            task.addOnCompleteListener(activity1, new CleanCompleteListener(GDriveAdapter.this));
                        } else Log.e("GDriveAdapt", "Activity or mDriveResourceClient null, stopping");
                    } break;
                    case 2: {
                        boolean silent = this.silent;
                        Log.d("GDriveAdapt", ">>> Check drive file for reading : "
                                + fileName + " [SILENT ? : " + silent);
                        Task<Void> task;
                        Activity activity1 = getActivity();
                        if (activity1 != null && driveResourceClient != null) {
                            // Reads pass create false, so a missing folder gives -12, the same
                            // message as a missing file.
                            Task<DriveFolder> task0 = getAppFolder(activity1, false);
                            task = task0.continueWithTask(new FileSearchContinuation(GDriveAdapter.this));
                        } else {
                            Log.e("GDriveAdapt", "Activity or driveResClient null, stopping");
                            handleError(-10, null, silent);
                            task = Tasks.forException(new Exception(
                                    ">>> Activity or driveResClient null, stopping"));
                        }
                        boolean readSilent = this.silent;
                        Activity activity0 = getActivity();
                        // With the activity gone no listener is attached, so the chain's result is
                        // not reported.
                        if (activity0 != null) {
                            // The failure listener runs on a new pool of up to two threads, one
                            // pool per call; its idle threads end after 60 seconds.
                            // The completion listener is bound to the activity, so it runs only
                            // while that activity is around.
                            task.addOnFailureListener(new ThreadPoolExecutor(0, 2, 60, TimeUnit.SECONDS,
                                    new LinkedBlockingQueue<Runnable>()),
                                    new ReadFailureListener(GDriveAdapter.this)).addOnCompleteListener(activity0,
                                    new ReadCompleteListener(GDriveAdapter.this, readSilent));
                        }
                    } break;
                    case 3: {
                        boolean silent = this.silent;
                        Log.d("GDriveAdapt", ">>> writing : " + fileName + " [silent ? : " + silent + "]");
                        Task<Void> task;
                        Activity activity1 = getActivity();
                        if (activity1 != null && driveResourceClient != null) {
                            // Writes pass create true, so getAppFolder makes the folder when it is
                            // missing.
                            Task<DriveFolder> task0 = getAppFolder(activity1, true);
                            task = task0.continueWithTask(new FileSearchForWriteContinuation(GDriveAdapter.this));
                        } else {
                            // Here handleError is not called directly; the failed task reaches
                            // SaveCompleteListener, which reports a plain Exception as -26 with
                            // its message.
                            Log.e("GDriveAdapt", "Activity or driveResClient null, stopping");
                            task = Tasks.forException(new Exception(
                                    ">>> Activity or driveResClient null, stopping"));
                        }
                        boolean writeSilent = this.silent;
                        Activity activity0 = getActivity();
                        if (activity0 != null) {
                            // Same listener setup as for reads: SaveFailureListener runs on its
                            // own new pool, and SaveCompleteListener is bound to the activity with
                            // the silent value copied at this point.
                            task.addOnFailureListener(new ThreadPoolExecutor(0, 2, 60, TimeUnit.SECONDS,
                                    new LinkedBlockingQueue<Runnable>()),
                                    new SaveFailureListener(GDriveAdapter.this)).addOnCompleteListener(activity0,
                                    new SaveCompleteListener(GDriveAdapter.this, writeSilent));
                        }
                    } break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Positive codes are successes (10 read, 20 saved) and negative codes are errors. An unmapped
     * code only dismisses the dialog. When silent, nothing is shown, but a RequestCallback
     * activity still completes the request, which clears the adapter.
     */
    final void handleError(int operationCode, String errorMsg, boolean silent) {
        if (!silent) {
            int messageID;
            switch (operationCode) {
                case -30:
                    messageID = R.string.cannot_read_drive_app_folder;
                    break;
                case -10:
                    messageID = R.string.restoring_data_from_cloud_error;
                    break;
                case 10:
                    messageID = R.string.restoring_data_ok;
                    break;
                case 20:
                    messageID = R.string.data_saved_on_cloud;
                    break;
                case -26:
                    messageID = R.string.data_error_saving_on_cloud_param;
                    break;
                case -25:
                    messageID = R.string.data_saving_cannot_create_file;
                    break;
                case -24:
                    messageID = R.string.data_saving_cannot_write_in_file;
                    break;
                case -23:
                    messageID = R.string.data_saving_cannot_openfile;
                    break;
                case -22:
                    messageID = R.string.data_saving_commit;
                    break;
                case -21:
                    messageID = R.string.data_error_saving_on_cloud;
                    break;
                case -16:
                    messageID = R.string.restoring_data_from_cloud_error_param;
                    break;
                case -15:
                    messageID = R.string.restoring_data_cannot_open_file;
                    break;
                case -14:
                    messageID = R.string.restoring_data_cannot_read;
                    break;
                case -13:
                    messageID = R.string.restoring_data_no_method;
                    break;
                case -12:
                    messageID = R.string.restoring_data_no_drive_file;
                    break;
                default:
                    messageID = -1;
                    break;
            }
            // errorMsg is non-null only for -26 from the complete listeners, where showToast
            // passes it as the format argument.
            showToast(messageID, errorMsg);
        }
        // Runs whether or not silent, after any toast has been shown.
        if (getActivity() instanceof RequestCallback)
            ((RequestCallback) getActivity()).completeRequest(requestCode);
    }
}
