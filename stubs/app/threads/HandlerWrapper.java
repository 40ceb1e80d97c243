// Stand-in for a type of kotlinx-coroutines-android (its main-thread dispatcher) that only merged library code of app.threads.MainHandler uses; the app's jobs never reach it.
package app.threads;

import android.os.Handler;

public class HandlerWrapper {
    public HandlerWrapper(Handler handler, boolean immediate) {
    }
}
