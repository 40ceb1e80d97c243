package app.archive;

import android.util.Log;
import android.util.SparseArray;

import io.flutter.plugin.platform.k_2;
import io.flutter.plugin.platform.l_2;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

// Engine lifecycle listener; kind 0 releases the archive lock, other kinds reset engine state.
public final class EngineCleanup implements v5.a_2 {
    public final int kind;
    public final v5.b_2 engine;

    public EngineCleanup(v5.b_2 engine, int kind) {
      this.kind = kind;
      this.engine = engine;
    }

    @Override
    public final void a() {

      // Any kind other than 0 does nothing in a().
      switch (kind) {
        case 0:
          try {
            ArchiveStore.mutex.v(engine);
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
    public final void b() {
      switch (kind) {
        case 0:
          break;
        default:
          v5.b_2 flutterEngine =
              engine;
          // Listeners in u get b() before the view registries are drained.
          Iterator it = ((HashSet) flutterEngine.u).iterator();
          while (it.hasNext()) {
            ((v5.a_2) it.next()).b();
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
