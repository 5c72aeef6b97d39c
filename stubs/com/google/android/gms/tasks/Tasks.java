// Stand-in for Google Play services' class of the same name, which no public registry serves. The
// stand-in's tasks have already ended, so await only hands on their outcome.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException {
        if (!task.isSuccessful()) {
            throw new ExecutionException("task failed", null);
        }
        return task.getResult();
    }
}
