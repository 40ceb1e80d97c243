/*
 * Serves the reading_file channel through an ArchiveDispatcher registered as its method handler.
 * loadFile reads a content URI into memory on a single background executor, then hands the answer
 * to the UI thread. pendingResult marks the call still waiting, and the UI-thread step answers
 * only if the loader is not cancelled and that same Result is still pending. cancel interrupts the
 * load, stops the executor, answers any waiting call with null and unhooks the channel.
 */
package app.archive;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.channel.ChannelHandler;
import app.channel.Result;

import com.beltadex.beltadex.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import messaging.MessageChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ReadingFileLoader {
  public static final String[] SUPPORTED_MIME_TYPES = {
    "text/plain",
    "application/epub+zip",
    "application/octet-stream"
  };

  /**
   * Set by cancel and never cleared, so a cancelled loader stays silent for good.
   */
  public volatile boolean cancelled;
  public final MainActivity activity;
  /**
   * One worker, so loads run one at a time; after cancel's shutdownNow it accepts no new tasks.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final ChannelHandler channel;
  public Future<?> loadTask;
  /**
   * Compared by identity in loadFile's UI step, so a reply for a call whose slot was replaced or
   * cleared is dropped.
   */
  public Result pendingResult;

  public ReadingFileLoader(MainActivity activity, MessageChannel messenger) {
    Intrinsics.checkNotNullParameter(messenger, "messenger");
    this.activity = activity;
    this.channel = new ChannelHandler(messenger, "com.beltadex.beltadex/reading_file");
    this.channel.setMethodHandler(new ArchiveDispatcher(29, this));
  }

  public void cancel() {
    cancelled = true;
    // cancel(true) interrupts the worker, and readBytes notices this at the start of the next
    // chunk.
    if (loadTask != null) loadTask.cancel(true);
    executor.shutdownNow();
    // The waiting call gets null rather than an error, so it does not stay unanswered.
    if (pendingResult != null) pendingResult.success(null);
    pendingResult = null;
    channel.setMethodHandler(null);
  }

  /**
   * Runs on the executor and answers on the UI thread: {name, bytes}, file_too_large past the
   * limit, or the error's message. Nothing is answered after cancel().
   */
  public void loadFile(Uri uri, Result result) {
    Runnable answer;
    try {
      byte[] bytes = readBytes(uri);
      // A null from readBytes means the size limit was passed; no bytes are sent back.
      if (bytes == null) {
        answer = () -> result.error("file_too_large", "The selected file is larger than 30 MiB.", null);
      } else {
        LinkedHashMap<String, Object> file = new LinkedHashMap<>();
        file.put("name", resolveFileName(uri));
        file.put("bytes", bytes);
        answer = () -> result.success(file);
      }
    } catch (Throwable error) {
      String message = error.getMessage();
      answer = () -> result.error("file_load_failed", message == null ? "The selected file could not be read." : message, null);
    }
    Runnable reply = answer;
    activity.runOnUiThread(() -> {
      // Clearing pendingResult before replying means the same Result cannot also be answered by a
      // later cancel.
      if (cancelled || pendingResult != result) return;
      pendingResult = null;
      reply.run();
    });
  }

  // Returns null when the file exceeds the size limit.
  public byte[] readBytes(Uri uri) throws IOException, InterruptedException {
    ContentResolver resolver = activity.getContentResolver();
    // try-with-resources closes the stream on every exit, including the early null return.
    try (InputStream input = resolver.openInputStream(uri)) {
      if (input == null) {
        throw new IllegalStateException("The selected file could not be opened.");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Reads in 64 KiB chunks, and the interrupt check runs once per chunk.
      byte[] buffer = new byte[64 * 1024];
      long total = 0;
      for (; ; ) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        int count = input.read(buffer);
        if (count < 0) break;
        total += count;
        // 31457280 is 30 × 1024 × 1024, the 30 MiB in the error message. The check runs before
        // writing, so a file of exactly 31457280 bytes is accepted and one more byte is rejected.
        if (total > 31457280) return null;
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  public String resolveFileName(Uri uri) throws IOException {
    try (Cursor cursor =
        activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // A null cursor, an empty result or a blank name falls through to the URI's last path
      // segment, and then to the literal book.
      if (cursor != null && cursor.moveToFirst()) {
        String name = cursor.getString(0);
        if (name != null && !StringsKt.isBlank(name)) return name;
      }
    }
    String fallback = uri.getLastPathSegment();
    return fallback == null ? "book" : fallback;
  }
}
