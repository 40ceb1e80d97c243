// Stand-in for Flutter's PlatformViewsController2, whose views only EngineCleanup's restart branch drains.
package io.flutter.plugin.platform;

import android.util.SparseArray;

public class PlatformViewsController2 {
    public final SparseArray<Object> platformViews = new SparseArray<>();
    public final PlatformViewsController2 channelHandler = this;

    public void dispose(int viewId) {
        platformViews.remove(viewId);
    }
}
