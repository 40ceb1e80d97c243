/*
 * Immutable record of one touch: time, pointer id, coordinates, a target and a DeadKeyComposer
 * reference, all stored exactly as passed with no validation.
 */
package app.input;

public final class TouchEvent {
    public final long timestamp;
    public final DeadKeyComposer composer;
    public final TouchTarget target;
    public final double x;
    public final double y;
    public final int pointerId;

    public TouchEvent(
        long timestamp,
        DeadKeyComposer composer,
        TouchTarget target,
        double x,
        double y,
        int pointerId) {
      this.timestamp = timestamp;
      this.composer = composer;
      this.target = target;
      this.x = x;
      this.y = y;
      this.pointerId = pointerId;
    }
  }
