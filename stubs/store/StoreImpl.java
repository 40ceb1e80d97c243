// Stand-in for a type of DataStore that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package store;

public class StoreImpl {
    public static class Coordinator {
        public Object lock(Object block) {
            return new StateResult();
        }
    }

    public static class StateCache {
        public void tryUpdate(Object state) {
        }
    }

    public final StateCache stateCache = new StateCache();

    public Coordinator coordinator() {
        return new Coordinator();
    }

    public static Object readState(StoreImpl store, boolean cached) {
        return new StateResult();
    }
}
