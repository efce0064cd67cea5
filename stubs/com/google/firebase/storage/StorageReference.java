// Stand-in for Firebase Storage's StorageReference (not served here); the class comment says what it does.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for Firebase Storage's StorageReference: a path in the bucket folder chosen by
 * FirebaseStorage. Reads and deletes run on a thread of their own; their Tasks (play-services-tasks)
 * call the listeners on the main thread.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    /** "" for the bucket root, otherwise "folder/name" without leading or trailing "/". */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty())
                continue;
            if (joined.length() > 0)
                joined.append('/');
            joined.append(part);
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    String getPath() {
        return path;
    }

    /** The object's file; fails when no bucket folder is set or no file is at this path. */
    File getObjectFile() throws FileNotFoundException {
        File dir = storage.getBucketDir();
        if (dir == null)
            throw new FileNotFoundException("No bucket: the system property " + FirebaseStorage.BUCKET_PROPERTY + " is not set");
        File file = new File(dir, path);
        if (path.isEmpty() || !file.isFile())
            throw new FileNotFoundException("Object does not exist at location " + this);
        return file;
    }

    /** Reads the whole object; fails when it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                File file = getObjectFile();
                if (file.length() > maxDownloadSizeBytes)
                    throw new IndexOutOfBoundsException("The object is larger than the maximum allowed buffer size " + maxDownloadSizeBytes);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, count);
                }
                source.setResult(bytes.toByteArray());
            } catch (Exception e) {
                source.setException(e);
            }
        }, "StorageReference.getBytes").start();
        return source.getTask();
    }

    /** Copies the object into destinationFile; the returned task is already running. */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        storage.addDownload(task);
        task.start();
        return task;
    }

    /** Downloads not yet finished for this object or any object below it. */
    public List<FileDownloadTask> getActiveDownloadTasks() {
        return storage.getDownloadsUnder(path);
    }

    FirebaseStorage getStorage() {
        return storage;
    }

    /** Deletes the object's file. The bucket root and folders are no objects, so that fails. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                if (!getObjectFile().delete())
                    throw new IOException("Could not delete " + this);
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "StorageReference.delete").start();
        return source.getTask();
    }

    /** The "gs://bucket/path" address, which FirebaseStorage.getReferenceFromUrl takes back. */
    @Override
    public String toString() {
        return "gs://" + storage.getBucketName() + "/" + path;
    }
}
