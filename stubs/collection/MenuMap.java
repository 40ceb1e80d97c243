// Stand-in for a type of AndroidX collection that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package collection;

import java.util.HashMap;

public class MenuMap {
    private final HashMap<Object, Object> map = new HashMap<>();

    public MenuMap(int capacity) {
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }
}
