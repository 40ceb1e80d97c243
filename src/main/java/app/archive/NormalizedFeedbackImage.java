/*
 * Holds image bytes with their width and height, and gives them value-style equals, hashCode and
 * toString.
 */
package app.archive;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class NormalizedFeedbackImage {
    public final byte[] data;
    public final int width;
    public final int height;

    public NormalizedFeedbackImage(byte[] bytes, int width, int height) {
      this.data = bytes;
      this.width = width;
      this.height = height;
    }

    public final boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof NormalizedFeedbackImage)) {
        return false;
      }
      NormalizedFeedbackImage normalizedFeedbackImage = (NormalizedFeedbackImage) other;
      if (!Intrinsics.areEqual(this.data, normalizedFeedbackImage.data)) {
        return false;
      }
      if (this.width != normalizedFeedbackImage.width) {
        return false;
      }
      return this.height == normalizedFeedbackImage.height;
    }

    public final int hashCode() {
      // Hashes the byte contents and folds in width and height with the usual multiply-by-31
      // steps: ((h(data)*31)+width)*31+height.
      return (((Arrays.hashCode(this.data) * 31) + Integer.hashCode(this.width)) * 31)
          + Integer.hashCode(this.height);
    }

    public final String toString() {
      // Prints every byte, so the string grows linearly with the image size.
      return "NormalizedFeedbackImage(bytes=" + Arrays.toString(this.data) + ", width=" + this.width + ", height=" + this.height + ")";
    }
  }
