// Stand-in for a type of Guava that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.concurrent;

public class DelegatingTask {
    public Object future;

    public void setException(Exception exception) {
    }
}
