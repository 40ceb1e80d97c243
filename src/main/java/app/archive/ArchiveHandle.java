/*
 * Pairs an opened value with the ArchiveLock that guards it.
 */
package app.archive;

public final class ArchiveHandle {
    public final Object value;
    public final ArchiveLock lock;

    public ArchiveHandle(Object value, ArchiveLock lock) {
      this.value = value;
      this.lock = lock;
    }
  }
