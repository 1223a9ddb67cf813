package com.brivitix.acc;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports, on the main thread, whether it is gone.
 */
class FileCheckTask {

    interface FileCheckCallback {
        void onComplete(boolean success);
    }

    private final FileCheckCallback callback;

    FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, so several deletes are not run in order.
        new Thread(() -> {
            File file = new File(path);
            // A failed delete still counts as success when the file no longer exists, for example
            // when it was never there.
            final boolean gone = file.delete() || !file.exists();
            // Posting to the main handler makes the callback always run on the main thread.
            mainHandler.post(() -> callback.onComplete(gone));
        }).start();
    }
}
