package com.beltadex.beltadex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.archive.ArchiveStore;
import app.archive.ForwardingConsumer;
import app.archive.ReminderReceiverCallback;
import app.dispatch.DispatchTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fires a reminder slot, or re-arms every slot after a reboot, once the archive is open. The
 * broadcast is finished by whichever comes first: the work or the timeout.
 */
public final class BeltaDexReminderReceiver extends BroadcastReceiver {
    /** Below the ten seconds a broadcast receiver may run. */
    public static final long TIMEOUT_MS = 9000;

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        AtomicBoolean done = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        DispatchTask timeout = new DispatchTask(done, 17, pendingResult);
        handler.postDelayed(timeout, TIMEOUT_MS);
        Context app = context.getApplicationContext();
        ArchiveStore.instance.openArchive(app).whenComplete(
                new ForwardingConsumer(new ReminderReceiverCallback(done, handler, timeout, intent, app, pendingResult), 0));
    }
}
