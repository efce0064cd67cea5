// Stand-in for Firebase Storage's FirebaseStorage (not served here); the class comment says what it does.
package com.google.firebase.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Storage's FirebaseStorage (com.google.firebase:firebase-storage), which is
 * not served here. The bucket is a local folder named by the system property
 * {@value #BUCKET_PROPERTY}; its objects are the files under that folder. The property is read on
 * every access; when it is not set, every read fails as if the bucket could not be reached.
 * Only the members the app calls are here.
 */
public class FirebaseStorage {

    public static final String BUCKET_PROPERTY = "faceshot.storage.dir";

    private static FirebaseStorage instance;

    /** Downloads started and not yet reported, for StorageReference.getActiveDownloadTasks. */
    private final List<FileDownloadTask> activeDownloads = new ArrayList<>();

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null)
            instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /**
     * Takes a "gs://bucket/path" address as StorageReference.toString gives it; the bucket must be
     * this one.
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String root = "gs://" + getBucketName();
        if (!fullUrl.equals(root) && !fullUrl.startsWith(root + "/"))
            throw new IllegalArgumentException("The storage address does not match this bucket: " + fullUrl);
        return getReference().child(fullUrl.substring(root.length()));
    }

    /** The bucket folder, or null when the property is not set. */
    File getBucketDir() {
        String dir = System.getProperty(BUCKET_PROPERTY);
        return (dir == null || dir.isEmpty()) ? null : new File(dir);
    }

    String getBucketName() {
        File dir = getBucketDir();
        return (dir == null) ? "" : dir.getName();
    }

    void addDownload(FileDownloadTask task) {
        synchronized (activeDownloads) {
            activeDownloads.add(task);
        }
    }

    void removeDownload(FileDownloadTask task) {
        synchronized (activeDownloads) {
            activeDownloads.remove(task);
        }
    }

    /** Downloads of the object at path or of any object below it; "" is the bucket root. */
    List<FileDownloadTask> getDownloadsUnder(String path) {
        List<FileDownloadTask> result = new ArrayList<>();
        synchronized (activeDownloads) {
            for (FileDownloadTask task : activeDownloads) {
                String taskPath = task.getStorage().getPath();
                if (path.isEmpty() || taskPath.equals(path) || taskPath.startsWith(path + "/"))
                    result.add(task);
            }
        }
        return result;
    }
}
