// Stand-in for Google Play services' tasks.Task (Play services tasks, not served here).
// A task completed with a result; success listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    /** A task that has completed successfully with the given result. */
    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
