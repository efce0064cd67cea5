// Stand-in for Firebase Storage's StorageTask (not served here); the class comment says what it does.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Storage's StorageTask: a transfer that runs on a thread of its own and calls
 * its listeners on the main thread. A listener added after the task ended is called at once (posted)
 * if it matches how the task ended. Cancelling calls the cancel listeners only.
 */
public abstract class StorageTask<ResultT extends StorageTask.SnapshotBase> {

    private static final int STATE_IN_PROGRESS = 1, STATE_PAUSED = 2, STATE_SUCCESS = 3,
            STATE_FAILURE = 4, STATE_CANCELED = 5;

    public static class SnapshotBase {
        private final StorageReference storage;

        SnapshotBase(StorageReference storage) {
            this.storage = storage;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StorageReference storage;
    private final List<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();
    private final List<OnCanceledListener> canceledListeners = new ArrayList<>();
    /** Guarded by this. */
    private int state = STATE_IN_PROGRESS;
    private Exception error;
    /** Main thread only: the end has been reported to the listeners. */
    private boolean reported;

    StorageTask(StorageReference storage) {
        this.storage = storage;
    }

    StorageReference getStorage() {
        return storage;
    }

    /** The transfer, on the task's thread; it stops early when proceed() returns false. */
    abstract void run() throws Exception;

    public abstract ResultT getSnapshot();

    /** Called on the main thread just before the end is reported. */
    void onEnded() {
    }

    void start() {
        new Thread(() -> {
            Exception failure = null;
            try {
                run();
            } catch (Exception e) {
                failure = e;
            }
            synchronized (this) {
                if (state == STATE_CANCELED)
                    return;
                state = (failure == null) ? STATE_SUCCESS : STATE_FAILURE;
                error = failure;
            }
            mainHandler.post(this::report);
        }, getClass().getSimpleName()).start();
    }

    /** Waits while paused; false once the task is cancelled. */
    synchronized boolean proceed() {
        while (state == STATE_PAUSED) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return state == STATE_IN_PROGRESS;
    }

    /** Tells the progress listeners, on the main thread, the snapshot as it is now. */
    void reportProgress() {
        ResultT snapshot = getSnapshot();
        mainHandler.post(() -> {
            if (reported)
                return;
            for (OnProgressListener<? super ResultT> listener : new ArrayList<>(progressListeners))
                listener.onProgress(snapshot);
        });
    }

    private void report() {
        reported = true;
        onEnded();
        int end;
        synchronized (this) {
            end = state;
        }
        if (end == STATE_SUCCESS) {
            ResultT snapshot = getSnapshot();
            for (OnSuccessListener<? super ResultT> listener : new ArrayList<>(successListeners))
                listener.onSuccess(snapshot);
        } else if (end == STATE_FAILURE) {
            for (OnFailureListener listener : new ArrayList<>(failureListeners))
                listener.onFailure(error);
        } else if (end == STATE_CANCELED) {
            for (OnCanceledListener listener : new ArrayList<>(canceledListeners))
                listener.onCanceled();
        }
    }

    private synchronized boolean endedAs(int end) {
        return reported && state == end;
    }

    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        successListeners.add(listener);
        if (endedAs(STATE_SUCCESS))
            mainHandler.post(() -> listener.onSuccess(getSnapshot()));
        return this;
    }

    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (endedAs(STATE_FAILURE))
            mainHandler.post(() -> listener.onFailure(error));
        return this;
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener listener) {
        canceledListeners.add(listener);
        if (endedAs(STATE_CANCELED))
            mainHandler.post(listener::onCanceled);
        return this;
    }

    public synchronized boolean isInProgress() {
        return state == STATE_IN_PROGRESS;
    }

    /** Holds the transfer until it is cancelled; false when the task is not in progress. */
    public synchronized boolean pause() {
        if (state != STATE_IN_PROGRESS)
            return false;
        state = STATE_PAUSED;
        return true;
    }

    /** Stops the transfer and tells the cancel listeners; false when the task already ended. */
    public boolean cancel() {
        synchronized (this) {
            if (state != STATE_IN_PROGRESS && state != STATE_PAUSED)
                return false;
            state = STATE_CANCELED;
            notifyAll();
        }
        mainHandler.post(this::report);
        return true;
    }
}
