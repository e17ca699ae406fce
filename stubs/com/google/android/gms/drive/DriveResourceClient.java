// Stand-in for Google Drive's resource client (com.google.android.gms.drive): files, folders and metadata in the app's files (gms_drive/).
package com.google.android.gms.drive;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Every call does its file work on the calling thread and returns an already finished Task,
 * whereas Drive's client finishes its tasks later, off the caller's thread.
 */
public class DriveResourceClient {
    private static long lastId;
    private final File dir;

    DriveResourceClient(Context context) {
        dir = new File(context.getFilesDir(), "gms_drive");
    }

    /** getRootFolder */
    public Task<DriveFolder> a() {
        return Tasks.forResult(new DriveId("root").b());
    }

    /** getAppFolder */
    public Task<DriveFolder> b() {
        return Tasks.forResult(new DriveId("appfolder").b());
    }

    /** queryChildren, oldest first */
    public Task<MetadataBuffer> a(DriveFolder folder, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] files = dir.listFiles();
        try {
            Arrays.sort(files = files == null ? new File[0] : files);
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    String id = file.getName().substring(0, file.getName().length() - 5);
                    JSONObject json = read(id);
                    Metadata metadata = new Metadata(new DriveId(id), json, data(id).length());
                    if (folder.a().id.equals(json.optString("parent")) && query.matches(metadata)) {
                        found.add(metadata);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new MetadataBuffer(found));
    }

    /** openFile: write mode starts from empty contents, kept apart until committed */
    public Task<DriveContents> a(DriveFile file, int mode) {
        String id = file.a().id;
        try {
            if (!meta(id).exists()) {
                throw new FileNotFoundException("No Drive file " + id);
            }
            Contents contents = new Contents(id, mode);
            // Any mode but read-only, Drive's MODE_READ_WRITE included, starts from an empty
            // .pending file here, whereas Drive's read-write mode opens the existing contents.
            if (mode != DriveFile.MODE_READ_ONLY) {
                new FileOutputStream(contents.file()).close();
            }
            return Tasks.forResult((DriveContents) contents);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** commitContents */
    public Task<Void> a(DriveContents driveContents, MetadataChangeSet changes) {
        Contents contents = (Contents) driveContents;
        try {
            if (contents.mode != DriveFile.MODE_READ_ONLY && !contents.file().renameTo(data(contents.id))) {
                throw new IOException("Cannot commit Drive file " + contents.id);
            }
            write(contents.id, apply(read(contents.id), changes));
            return Tasks.forResult(null);
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    /** discardContents */
    public Task<Void> a(DriveContents driveContents) {
        Contents contents = (Contents) driveContents;
        if (contents.mode != DriveFile.MODE_READ_ONLY) {
            contents.file().delete();
        }
        return Tasks.forResult(null);
    }

    /** createFile, with empty contents */
    public Task<DriveFile> a(DriveFolder folder, MetadataChangeSet changes) {
        try {
            return Tasks.forResult(create(folder, changes, "application/octet-stream").a());
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    /** createFolder */
    public Task<DriveFolder> b(DriveFolder folder, MetadataChangeSet changes) {
        try {
            return Tasks.forResult(create(folder, changes, DriveFolder.MIME_TYPE).b());
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    /** delete */
    public Task<Void> a(DriveFile file) {
        // Only this entry's two files are removed, so a folder's children stay listed under a
        // parent that no longer exists, whereas Drive also deletes a folder's descendants.
        String id = file.a().id;
        if (!meta(id).delete()) {
            return Tasks.forException(new FileNotFoundException("No Drive file " + id));
        }
        data(id).delete();
        return Tasks.forResult(null);
    }

    private DriveId create(DriveFolder folder, MetadataChangeSet changes, String mimeType) throws IOException, JSONException {
        dir.mkdirs();
        String id;
        synchronized (DriveResourceClient.class) {
            lastId = Math.max(System.currentTimeMillis(), lastId + 1);
            while (meta(Long.toString(lastId)).exists()) {
                lastId++;
            }
            id = Long.toString(lastId);
        }
        JSONObject json = apply(new JSONObject().put("parent", folder.a().id).put("mimeType", mimeType), changes);
        write(id, json.put("originalFilename", json.optString("title", null)));
        new FileOutputStream(data(id)).close();
        return new DriveId(id);
    }

    private static JSONObject apply(JSONObject json, MetadataChangeSet changes) throws JSONException {
        for (Iterator<String> it = changes.changes.keys(); it.hasNext(); ) {
            String name = it.next();
            if (name.equals("properties") && json.has(name)) {
                JSONObject props = changes.changes.getJSONObject(name);
                for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    json.getJSONObject(name).put(key, props.get(key));
                }
            } else {
                json.put(name, changes.changes.get(name));
            }
        }
        return json;
    }

    private JSONObject read(String id) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(meta(id).toPath()), StandardCharsets.UTF_8));
    }

    private void write(String id, JSONObject json) throws IOException {
        Files.write(meta(id).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File meta(String id) {
        return new File(dir, id + ".json");
    }

    private File data(String id) {
        return new File(dir, id + ".data");
    }

    private final class Contents implements DriveContents {
        final String id;
        final int mode;

        Contents(String id, int mode) {
            this.id = id;
            this.mode = mode;
        }

        File file() {
            return mode == DriveFile.MODE_READ_ONLY ? data(id) : new File(dir, id + ".pending");
        }

        @Override
        public ParcelFileDescriptor c() {
            try {
                return ParcelFileDescriptor.open(file(), mode == DriveFile.MODE_READ_ONLY ? ParcelFileDescriptor.MODE_READ_ONLY
                        : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public InputStream d() {
            try {
                return new FileInputStream(file());
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OutputStream e() {
            try {
                return new FileOutputStream(file());
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
