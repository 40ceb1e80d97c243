// Stand-in for a type of WorkManager that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.work;

public interface WorkState {
    boolean isDone();
}
