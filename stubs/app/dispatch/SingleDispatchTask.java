// Stand-in for a type of Firebase Crashlytics that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.dispatch;

public class SingleDispatchTask implements Runnable {
    public SingleDispatchTask(int kind, Object target) {
    }

    @Override
    public void run() {
    }
}
