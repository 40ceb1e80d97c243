/*
 * Gives one holder exclusive use of an archive directory at two levels. Within the process, a
 * static set of canonical lock-file paths does this; across processes, an OS lock on the first
 * byte of a .archive.lock file does. acquire registers the path before opening the file and
 * removes it again when acquisition fails. close releases the OS lock, closes the file and
 * unregisters the path, each step in a finally so the later steps still run if an earlier one
 * throws.
 */
package app.archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;

// Process-wide and file-level lock on an archive directory.
public final class ArchiveLock implements AutoCloseable {
    /**
     * Guarded by its own monitor; a path stays in the set from acquire's add until close or a
     * failed acquire removes it.
     */
    public static final HashSet lockedPaths = new HashSet();
    public final RandomAccessFile file;
    public final FileLock fileLock;
    public final String path;
    /**
     * Makes a second close a no-op; it is read and written only under the instance monitor.
     */
    public boolean closed;

    public ArchiveLock(RandomAccessFile file, FileLock fileLock, String path) {
      this.file = file;
      this.fileLock = fileLock;
      this.path = path;
    }

    @Override
    public final synchronized void close() throws IOException {
      if (closed) return;
      closed = true;
      try {
        fileLock.release();
      } finally {
        try {
          file.close();
        } finally {
          HashSet set = lockedPaths;
          synchronized (set) {
            set.remove(path);
          }
        }
      }
    }

    public static ArchiveLock acquire(File archiveDirectory) throws IOException {
      File canonical = new File(archiveDirectory, ".archive.lock").getCanonicalFile();
      String key = canonical.getPath();
      HashSet set = lockedPaths;
      synchronized (set) {
        // A second acquire of the same canonical path in this process fails at once, before any
        // file is opened.
        if (!set.add(key)) {
          throw new IOException("Archive writer already owns this lock; caller abandoned");
        }
      }
      RandomAccessFile file = null;
      try {
        file = new RandomAccessFile(canonical, "rw");
        FileChannel channel = file.getChannel();
        // Locks the one-byte region at offset 0 exclusively (shared is false); the set entry is
        // already in place while this waits.
        return new ArchiveLock(file, channel.lock(0L, 1L, false), key);
      } catch (IOException | RuntimeException exception) {
        if (file != null) {
          try {
            file.close();
          } catch (Throwable closeFailure) {
            HashSet paths = lockedPaths;
            synchronized (paths) {
              paths.remove(key);
            }
            throw closeFailure;
          }
        }
        // Unregisters the path so a later acquire can retry; the original failure is kept as the
        // cause.
        synchronized (lockedPaths) {
          lockedPaths.remove(key);
        }
        throw new IOException("Archive lock acquisition failed", exception);
      }
    }
  }
