package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage's OnProgressListener: told the task's snapshot, on the main thread,
 * after each chunk a transfer moves.
 */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
