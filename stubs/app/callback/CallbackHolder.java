// Stand-in for a type of Play services tasks that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.callback;

import app.reply.CallResult;

public interface CallbackHolder {
    interface Callback {
        void onResult(CallResult result);

        void reply(Object value);
    }

    Callback callback();
}
