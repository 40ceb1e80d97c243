/*
 * Turns a two-argument completion into a reply sent on the UI thread. With kind 0 the first
 * argument is a string result and the second an error; other kinds pass only the error and the
 * reply to a DispatchTask.
 */
package app.archive;

import android.app.Activity;

import com.beltadex.beltadex.MainActivity;

import app.channel.Result;
import app.dispatch.DispatchTask;

import function.PairFunction;

import kotlin.Unit;

public final class UiCallback implements PairFunction {
   public final int kind;
   public final MainActivity activity;
   public final Result reply;

   public UiCallback(MainActivity activity, Result reply, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.reply = reply;
   }

   @Override
   public final Object handle(Object first, Object second) {
      Unit unit = Unit.INSTANCE;
      Result reply = this.reply;
      Activity activity = this.activity;
      switch (this.kind) {
      case 0: {
         String value = (String) first;
         Throwable error = (Throwable) second;
         // Posting through runOnUiThread means the reply is sent on the UI thread whichever thread
         // calls handle.
         activity.runOnUiThread(() -> {
            // A null error counts as success even when the value is null.
            if (error == null) {
               reply.success(value);
            } else {
               reply.error("archive_storage_failed", error.getMessage(), null);
            }
         });
         return unit;
      }
      default: {
         Throwable error = (Throwable) second;
         activity.runOnUiThread(new DispatchTask(error, 18, reply));
         return unit;
      }
      }
   }
}
