package app.archive;

import android.util.Log;
import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

import java.io.IOException;
import java.util.Iterator;

// Engine lifecycle listener; kind 0 releases the archive lock, other kinds reset engine state.
public final class EngineCleanup implements FlutterEngine.EngineLifecycleListener {
    public final int kind;
    public final FlutterEngine engine;

    public EngineCleanup(FlutterEngine engine, int kind) {
      this.kind = kind;
      this.engine = engine;
    }

    @Override
    public final void onEngineWillDestroy() {

      // Any kind other than 0 does nothing in onEngineWillDestroy().
      switch (kind) {
        case 0:
          try {
            ArchiveStore.mutex.release(engine);
          } catch (Exception exception) {
            // Only I/O failures are logged; anything else propagates.
            if (!(exception instanceof IOException)) {
              throw exception;
            }
            Log.e("BeltaDexArchive", "Archive engine lock cleanup failed", exception);
          }
          break;
        default:
          break;
      }
    }

    @Override
    public final void onPreEngineRestart() {
      switch (kind) {
        case 0:
          break;
        default:
          // Listeners get onPreEngineRestart() before the platform views are disposed.
          Iterator<FlutterEngine.EngineLifecycleListener> it = engine.lifecycleListeners.iterator();
          while (it.hasNext()) {
            it.next().onPreEngineRestart();
          }
          PlatformViewsController platformViewsController = engine.platformViewsController;
          SparseArray<Object> platformViews = platformViewsController.platformViews;
          // Drains from index 0 until empty; each dispose call must remove that key or the loop
          // never ends.
          while (platformViews.size() > 0) {
            int viewId = platformViews.keyAt(0);
            platformViewsController.channelHandler.dispose(viewId);
          }
          PlatformViewsController2 platformViewsController2 = engine.platformViewsController2;
          SparseArray<Object> platformViews2 = platformViewsController2.platformViews;
          // Same rule: dispose must remove the key at index 0.
          while (platformViews2.size() > 0) {
            int viewId = platformViews2.keyAt(0);
            platformViewsController2.channelHandler.dispose(viewId);
          }
          engine.restorationChannel.restorationData = null;
      }
    }
  }
