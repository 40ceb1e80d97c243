// Stand-in for a type of the sensors Flutter plugin that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.archive;

public interface EventSink {
    void emit(Object event);
}
