// Stand-in for a type of WorkManager that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.work;

public class WorkItem {
    public WorkRun currentRun;
    public Runnable onRunChanged;
}
