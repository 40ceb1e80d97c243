/*
 * Finishes a broadcast receiver's pending result after an asynchronous load. A shared done flag
 * ensures that only the first call acts. On success, a boot broadcast reschedules every stored
 * slot, and any other action fires the single slot carried in the intent's slot extra. On error,
 * it schedules nothing and only finishes.
 */
package app.archive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.dispatch.DispatchTask;
import function.PairFunction;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Completes the asynchronous alarm callback exactly once.
 */
public final class ReminderReceiverCallback implements PairFunction {
    public final AtomicBoolean done;
    public final Handler handler;
    public final DispatchTask timeoutRunnable;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final Intent intent;
    public final Context context;

    public ReminderReceiverCallback(
            AtomicBoolean done,
            Handler handler,
            DispatchTask timeoutRunnable,
            Intent intent,
            Context context,
            BroadcastReceiver.PendingResult pendingResult) {
        this.done = done;
        this.handler = handler;
        this.timeoutRunnable = timeoutRunnable;
        this.pendingResult = pendingResult;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public Object handle( Object loadResult, Object error) {
        // compareAndSet lets exactly one caller sharing done proceed; later calls return without
        // touching the receiver again.
        if ( !done.compareAndSet(false, true) ) {
            return Unit.INSTANCE;
        }
        // The pending timeout is cancelled because this call now owns completion.
        handler.removeCallbacks(timeoutRunnable);
        try {
            // A non-null error skips all scheduling but still reaches finish.
            if ( (Throwable)error == null) {
                if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
                    for ( ReminderSlot slot : ReminderScheduler.loadSlots(context) ) {
                        ReminderScheduler.scheduleSlot(context, slot);
                    }
                }
                else {
                    String slotJson = intent.getStringExtra("slot");
                    ReminderSlot slot = null;
                    if (slotJson != null) {
                        try {
                            slot = ReminderSlot.fromJson(new JSONObject(slotJson));
                        } catch (Throwable ignored) {
                            // An unreadable slot is treated as absent.
                        }
                    }
                    if (slot != null) {
                        ReminderScheduler.fireSlot(context, slot);
                    }
                }
            }
        }
        finally {
            // finish runs even if scheduling throws, so the pending broadcast is released in every
            // case.
            pendingResult.finish();
        }
        return Unit.INSTANCE;
    }
}
