// Stand-in for a Flutter platform-view registry that only EngineCleanup's restart branch drains.
package io.flutter.plugin.platform;

import android.util.SparseArray;

public class k_2 {
    public final SparseArray<Object> n = new SparseArray<>();
    public final k_2 t = this;

    public void j(int viewId) {
        n.remove(viewId);
    }
}
