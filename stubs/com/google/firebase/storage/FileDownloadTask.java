// Stand-in for Firebase Storage's FileDownloadTask (not served here); the class comment says what it does.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Firebase Storage's FileDownloadTask: copies the object's file from the bucket
 * folder into the destination file in 64 KB chunks, reporting progress after each chunk. A
 * missing object or an unwritable destination ends it as a failure.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private static final int CHUNK = 64 * 1024;

    private final File destinationFile;
    private volatile long totalBytes = -1;
    private volatile long bytesTransferred;

    FileDownloadTask(StorageReference storage, File destinationFile) {
        super(storage);
        this.destinationFile = destinationFile;
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        private final long totalByteCount, bytesTransferred;

        TaskSnapshot(StorageReference storage, long totalByteCount, long bytesTransferred) {
            super(storage);
            this.totalByteCount = totalByteCount;
            this.bytesTransferred = bytesTransferred;
        }

        /** -1 until the object's size is known. */
        public long getTotalByteCount() {
            return totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }

    @Override
    public TaskSnapshot getSnapshot() {
        return new TaskSnapshot(getStorage(), totalBytes, bytesTransferred);
    }

    @Override
    void onEnded() {
        getStorage().getStorage().removeDownload(this);
    }

    @Override
    void run() throws Exception {
        File source = getStorage().getObjectFile();
        totalBytes = source.length();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[CHUNK];
            int count;
            while (proceed() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytesTransferred += count;
                reportProgress();
            }
        }
    }
}
