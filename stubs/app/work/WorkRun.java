// Stand-in for a type of WorkManager that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.work;

import app.concurrent.DelegatingTask;

public class WorkRun {
    public Runnable beforeStart;
    public DelegatingTask task;

    public Object key() {
        return null;
    }
}
