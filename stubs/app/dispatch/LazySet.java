// Stand-in for a type of Firebase components that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.dispatch;

import java.util.Set;

public class LazySet {
    public Set<Object> values;
    public Set<Object> pendingProviders;
}
