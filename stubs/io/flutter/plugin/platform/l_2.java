// Stand-in for a Flutter platform-view registry that only EngineCleanup's restart branch drains.
package io.flutter.plugin.platform;

import android.util.SparseArray;

public class l_2 {
    public final SparseArray<Object> r = new SparseArray<>();
    public final l_2 B = this;

    public void v(int viewId) {
        r.remove(viewId);
    }
}
