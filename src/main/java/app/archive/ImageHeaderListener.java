/*
 * Invoked by ImageDecoder after the header is read and before pixels are decoded; it forces the
 * software allocator, so the resulting bitmap lives in ordinary memory rather than hardware
 * memory.
 */
package app.archive;

import android.graphics.ImageDecoder;

import kotlin.jvm.internal.Intrinsics;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
        @Override
        public final void onHeaderDecoded(
            ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
          Intrinsics.checkNotNullParameter(decoder, "decoder");
          Intrinsics.checkNotNullParameter(info, "<unused var>");
          Intrinsics.checkNotNullParameter(source, "<unused var>");
          decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        }
      }
