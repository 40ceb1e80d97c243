// Stand-in for a type of Firebase Crashlytics that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.worker;

import java.util.concurrent.ExecutorService;

public class WorkerPool {
    public ExecutorService background;
}
