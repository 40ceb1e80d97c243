package app.archive;

import android.app.Activity;

import com.beltadex.beltadex.MainActivity;

import app.dispatch.DispatchTask;

public final class UiCallback implements c7.p_2 {
   public final int kind;
   public final MainActivity activity;
   public final d6.h_2 reply;

   public UiCallback(MainActivity activity, d6.h_2 reply, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.reply = reply;
   }

   @Override
   public final Object e(Object first, Object second) {
      r6.h_2 unit = r6.h_2.a;
      d6.h_2 reply = this.reply;
      Activity activity = this.activity;
      // Both kinds post the reply through runOnUiThread, so it is always answered on the UI
      // thread. The unit value is returned at once.
      switch (this.kind) {
      case 0: {
         String value = (String) first;
         Throwable error = (Throwable) second;
         activity.runOnUiThread(new androidx.fragment.app.e_2(error, reply, value, 8));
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
