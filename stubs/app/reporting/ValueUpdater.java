// Stand-in for a type of Firebase Crashlytics that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.reporting;

import app.common.MarkedValueStore;

public class ValueUpdater {
    public static class Host {
        public MarkedValueStore store;
    }

    public Host host;
}
