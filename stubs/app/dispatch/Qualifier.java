// Stand-in for a type of Firebase components that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.dispatch;

public class Qualifier {
    public static Qualifier unqualified(Class<?> type) {
        return new Qualifier();
    }
}
