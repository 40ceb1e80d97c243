package app.archive;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import app.dispatch.DispatchTask;

import d7.Intrinsics;

import k7.StringsKt;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ArchiveStore {

    /**
     * Read and written under the ArchiveStore monitor; null until the first open and again after a
     * failed open is cleared.
     */
    public static CompletableFuture archiveFuture;
    public static volatile boolean initialized;
    public static volatile boolean closing;

    public static final ArchiveStore instance = new ArchiveStore();

    public static final o1.a_2 mutex = new o1.a_2(2);
    /**
     * One thread, so archive tasks run one at a time in submission order.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new DaemonThreadFactory());

            public static File archiveDirectory(Context context) {
                Intrinsics.checkNotNullParameter(context, "context");
                return new File(context.getFilesDir(), "beltadex/home-store/v1");
            }

            // Flushes the directory entry itself so that renames inside it are durable.
            public static void fsyncDirectory(File directory) throws IOException {
                try {
                    // Directories open only read-only; fsync on that descriptor still flushes the
                    // directory entry.
                    FileDescriptor fd = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
                    try {
                        Os.fsync(fd);
                    } finally {
                        Os.close(fd);
                    }
                } catch (Exception exception) {
                    throw new IOException("Archive directory sync failed", exception);
                }
            }

            // Only the archive root or a directory below it may be synced.
            public static void validateDirectory(Context ctx, String path) throws IOException {
                // Both paths are canonicalised, so symlinks and .. segments resolve before
                // comparison.
                File directory = new File(path).getCanonicalFile();
                File root = archiveDirectory(ctx).getCanonicalFile();
                if (!Intrinsics.areEqual(directory, root)) {
                    String canonicalPath = directory.getPath();
                    Intrinsics.checkNotNullExpressionValue(canonicalPath, "getPath(...)");
                    if (!StringsKt.Q(canonicalPath, root.getPath() + File.separator)) {
                        throw new IllegalArgumentException("Archive directory is outside the archive root");
                    }
                }
                // Runs after the root test, so an outside path reports as outside even when it
                // does not exist.
                if (!directory.isDirectory()) {
                    throw new IllegalArgumentException("Archive directory is missing");
                }
                fsyncDirectory(directory);
            }

            // Returns the pending or finished open, starting one on the archive thread if none exists.
            public final synchronized CompletableFuture openArchive(Context context) {
                CompletableFuture existing = archiveFuture;
                if (existing != null) {
                    return existing;
                }
                // The task gets the application context, so the activity is not held by queued
                // work.
                Context app = context.getApplicationContext();
                CompletableFuture future = new CompletableFuture();
                DispatchTask startWorkerTask = new DispatchTask(app, 15, future);
                // Stored before queueing, so the task and later callers see this same future.
                archiveFuture = future;
                executor.execute(startWorkerTask);
                return future;
            }
        }
