/*
 * Passes scale and the holder's current surface to MainActivity.applyFrameRate when the surface is
 * created and again on every change, so a newly created surface also receives the call.
 * Destruction needs no action.
 */
package app.archive;

import android.view.SurfaceHolder;

import com.beltadex.beltadex.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final float scale;

    public SurfaceCallback(float scale) {
      this.scale = scale;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      // Android calls this after surfaceCreated and on each format or size change, so the same
      // values may be applied repeatedly.
      MainActivity.applyFrameRate(this.scale, holder.getSurface());
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      MainActivity.applyFrameRate(this.scale, holder.getSurface());
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
      Intrinsics.checkNotNullParameter(holder, "holder");
    }
  }
