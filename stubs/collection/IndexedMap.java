// Stand-in for a type of AndroidX collection that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package collection;

public class IndexedMap {
    public IndexedMap(int capacity) {
    }
}
