// Stand-in for Firebase Storage's OnProgressListener (not served here); the class comment says what it does.
package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage's OnProgressListener: told the task's snapshot, on the main thread,
 * after each chunk a transfer moves.
 */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
