/*
 * Owns the single archive-open future and helpers for the archive directory. openArchive runs
 * under the instance monitor: it reuses archiveFuture, or creates a new future, stores it and
 * queues a DispatchTask on a one-thread daemon executor, so opens run off the caller's thread and
 * one at a time. validateDirectory confines a path to the archive root before fsyncing it.
 * checkDataScope ties stored data to the first scope it records.
 */
package app.archive;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import app.dispatch.DispatchTask;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ArchiveStore {

    /**
     * Null until the first open. The archive button clears it under the instance monitor after an
     * exceptional completion, so the next openArchive starts a new attempt.
     */
    public static CompletableFuture archiveFuture;
    public static volatile boolean initialized;
    public static volatile boolean closing;

    public static final ArchiveStore instance = new ArchiveStore();

    public static final EngineLockRegistry mutex = new EngineLockRegistry();
    /**
     * Engines that already have the EngineCleanup listener; the same registry as mutex.
     */
    public static final EngineLockRegistry engineRegistry = mutex;
    /**
     * A single worker thread means queued archive tasks run in submission order.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new DaemonThreadFactory());

            public static File archiveDirectory(Context context) {
                Intrinsics.checkNotNullParameter(context, "context");
                // Resolves to <filesDir>/beltadex/home-store/v1; changing any segment points every
                // caller at a different directory.
                return new File(context.getFilesDir(), "beltadex/home-store/v1");
            }

            // Flushes the directory entry itself so that renames inside it are durable.
            public static void fsyncDirectory(File directory) throws IOException {
                try {
                    // A read-only descriptor is enough to fsync a directory; the finally closes it
                    // even when fsync throws.
                    FileDescriptor fd = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
                    try {
                        Os.fsync(fd);
                    } finally {
                        Os.close(fd);
                    }
                } catch (Exception exception) {
                    // Any failure, including one from open or close, reaches the caller as an
                    // IOException.
                    throw new IOException("Archive directory sync failed", exception);
                }
            }

            // Only the archive root or a directory below it may be synced.
            public static void validateDirectory(Context ctx, String path) throws IOException {
                File directory = new File(path).getCanonicalFile();
                File root = archiveDirectory(ctx).getCanonicalFile();
                // Both sides are canonical, so .. segments and symlinks are resolved before
                // comparing; root/../x is judged by where it really points.
                if (!Intrinsics.areEqual(directory, root)) {
                    String canonicalPath = directory.getPath();
                    Intrinsics.checkNotNullExpressionValue(canonicalPath, "getPath(...)");
                    // The separator suffix stops a sibling from passing as a child: root/v1/ is a
                    // prefix of root/v1/a but not of root/v10.
                    if (!StringsKt.startsWith(canonicalPath, root.getPath() + File.separator, false)) {
                        throw new IllegalArgumentException("Archive directory is outside the archive root");
                    }
                }
                if (!directory.isDirectory()) {
                    throw new IllegalArgumentException("Archive directory is missing");
                }
                fsyncDirectory(directory);
            }

            // Production data belongs to one data scope: the first open records it in a marker
            // file kept out of backups, and a later open under another scope fails.
            public static void checkDataScope(File dataDir, File noBackupDir, String scope) throws IOException {
                File marker = new File(noBackupDir, "beltadex_data_scope");
                // On first use the marker is written and the check passes. The mkdirs result is
                // ignored, so a directory that could not be made surfaces as a Files.write
                // failure.
                if (!marker.isFile()) {
                    noBackupDir.mkdirs();
                    Files.write(marker.toPath(), scope.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String recorded = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
                // Exact string match after UTF-8 decoding; any difference, even trailing
                // whitespace, counts as another scope.
                if (!recorded.equals(scope)) {
                    throw new IOException("Data scope " + recorded + " does not match " + scope + " under " + dataDir);
                }
            }

            // Returns the pending or finished open, starting one on the archive thread if none exists.
            public final synchronized CompletableFuture openArchive(Context context) {
                // Returns the stored future even if it already failed; clearing a failed one is up
                // to the caller.
                CompletableFuture existing = archiveFuture;
                if (existing != null) {
                    return existing;
                }
                Context app = context.getApplicationContext();
                CompletableFuture future = new CompletableFuture();
                DispatchTask startWorkerTask = new DispatchTask(app, 15, future);
                // Stored while the monitor is still held, so the next caller gets this future
                // rather than queuing a second task.
                archiveFuture = future;
                executor.execute(startWorkerTask);
                return future;
            }
        }
