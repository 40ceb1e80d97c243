// Stand-in for a type of Guava that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.future;

public class BaseFuture {
    public interface Helper {
        boolean casValue(Object future, Object expected, Object value);
    }

    public static final Object NULL_VALUE = new Object();
    public static final Helper HELPER = (future, expected, value) -> false;

    public static void complete(Object future) {
    }
}
