// Stand-in for Flutter's PlatformViewsController, whose views only EngineCleanup's restart branch drains.
package io.flutter.plugin.platform;

import android.util.SparseArray;

public class PlatformViewsController {
    public final SparseArray<Object> platformViews = new SparseArray<>();
    public final PlatformViewsController channelHandler = this;

    public void dispose(int viewId) {
        platformViews.remove(viewId);
    }
}
