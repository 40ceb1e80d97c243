// Stand-in for a type of Firebase components that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.dispatch;

public interface ComponentContainer {
    Object get(Class<?> type);

    Object getProvider(Qualifier qualifier);

    Object getSet(Class<?> type);

    Object getExecutor(Qualifier qualifier);
}
