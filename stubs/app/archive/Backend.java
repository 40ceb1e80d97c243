// Stand-in for a type of Google's data transport that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.archive;

public class Backend {
    public Backend(android.content.Context context, Object key, Object provider, Object listeners, Object executor) {
    }
}
