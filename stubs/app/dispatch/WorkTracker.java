// Stand-in for a type of WorkManager that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.dispatch;

import app.work.WorkItem;

import java.util.HashMap;
import java.util.HashSet;

public class WorkTracker {
    public HashSet<Object> running;
    public HashSet<Object> queued;
    public HashMap<Object, Object> runsByKey;

    public void update(WorkItem item) {
    }
}
