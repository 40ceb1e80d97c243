package app.archive;

import android.util.Log;
import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.k_2;
import io.flutter.plugin.platform.l_2;

import java.io.IOException;
import java.util.HashSet;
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
          FlutterEngine flutterEngine =
              engine;
          // Listeners get onPreEngineRestart() before the view registries are drained.
          Iterator it = ((HashSet) flutterEngine.lifecycleListeners).iterator();
          while (it.hasNext()) {
            ((FlutterEngine.EngineLifecycleListener) it.next()).onPreEngineRestart();
          }
          l_2 firstViewRegistry = flutterEngine.r;
          SparseArray sparseArray = firstViewRegistry.r;
          // Drains from index 0 until empty; each B.v call must remove that key or the loop never
          // ends.
          while (sparseArray.size() > 0) {
            int keyAt = firstViewRegistry.r.keyAt(0);
            firstViewRegistry.B.v(keyAt);
          }
          k_2 secondViewRegistry = flutterEngine.s;
          SparseArray sparseArray2 = secondViewRegistry.n;
          // Same rule: t.j must remove the key at index 0.
          while (sparseArray2.size() > 0) {
            int keyAt2 = secondViewRegistry.n.keyAt(0);
            secondViewRegistry.t.j(keyAt2);
          }
          flutterEngine.j.d = null;
      }
    }
  }
