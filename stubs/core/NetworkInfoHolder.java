// Stand-in for a type of Firebase that only merged library code of app.archive.ArchiveDispatcher and app.channel.ChannelHandler uses; the app's jobs never reach it.
package core;

public class NetworkInfoHolder {
    public Object getKey() {
        return null;
    }
}
