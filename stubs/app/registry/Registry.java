// Stand-in for a type of Firebase that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.registry;

import java.util.HashMap;

public class Registry {
    public static final HashMap<Object, Object> entries = new HashMap<>();
}
