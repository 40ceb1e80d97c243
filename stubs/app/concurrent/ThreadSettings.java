// Stand-in for a type of Guava that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.concurrent;

import android.os.StrictMode;

public class ThreadSettings {
    public int priority;
    public StrictMode.ThreadPolicy threadPolicy;
}
