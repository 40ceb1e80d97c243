/*
 * Click handler that reuses or restarts the shared archive open and attaches a completion
 * callback. Under the store's monitor it clears a future that finished exceptionally, so
 * openArchive starts a fresh attempt. The later openArchive call returns that stored future, and
 * whenComplete hands its outcome to a ForwardingConsumer wrapping a StartupCallback.
 */
package app.archive;

import android.view.View;

import com.beltadex.beltadex.MainActivity;

import java.util.concurrent.CompletableFuture;

import startup.StartupCallback;

public final class ArchiveButtonListener implements View.OnClickListener {

    public final MainActivity activity;

    public ArchiveButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = activity;
        ArchiveStore store = ArchiveStore.instance;

        synchronized (store) {
            // A failed open is dropped so that it can be retried.
            CompletableFuture existing = ArchiveStore.archiveFuture;
            if (existing != null) {
                boolean completedExceptionally = existing.isCompletedExceptionally();
                if (completedExceptionally) {
                    ArchiveStore.archiveFuture = null;
                }
            }
            store.openArchive(mainActivity);
        }

        CompletableFuture future = store.openArchive(mainActivity);
        StartupCallback callback = new StartupCallback(1, mainActivity);
        // If the future has already finished, whenComplete runs the consumer at once on this click
        // thread.
        future.whenComplete(new ForwardingConsumer(callback, 3));
    }
}
