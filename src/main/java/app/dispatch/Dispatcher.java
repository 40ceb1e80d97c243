/*
 * Each call is wrapped in a Callable and handed to runOnArchiveThread with a reply kind.
 * acquireLock replies with the token from the lock registry, releaseLock replies with null, and
 * syncDirectory replies with the canonical path once validation returns. runOnArchiveThread runs
 * the work on ArchiveStore's executor and records its value or its Throwable in a
 * CompletableFuture. When the future completes, the outcome is forwarded to a UiCallback.
 */
package app.dispatch;

import com.beltadex.beltadex.MainActivity;

import app.archive.ArchiveStore;
import app.archive.ForwardingConsumer;
import app.archive.UiCallback;
import app.channel.Result;

import io.flutter.embedding.engine.FlutterEngine;

import messaging.MethodCall;
import messaging.MethodCallHandler;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * The beltadex/home_archive channel (kind 7). The work runs on the archive thread and the reply
 * comes back on the UI thread; the archive lock belongs to the engine that acquired it.
 */
public final class Dispatcher implements MethodCallHandler {
    public final MainActivity activity;
    public final int kind;
    public final FlutterEngine engine;

    public Dispatcher(MainActivity activity, int kind, FlutterEngine engine) {
        this.activity = activity;
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "acquireLock":
                runOnArchiveThread(() -> ArchiveStore.mutex.acquire(engine, ArchiveStore.archiveDirectory(activity)), result, 0);
                return;
            case "releaseLock":
                // Arguments are read on the calling thread, before the work is queued.
                String token = call.argument("token");
                runOnArchiveThread(() -> {
                    ArchiveStore.mutex.release(engine, token);
                    return null;
                }, result, 1);
                return;
            case "syncDirectory":
                String path = call.argument("path");
                runOnArchiveThread(() -> {
                    ArchiveStore.validateDirectory(activity, path);
                    // The path is made canonical only after validateDirectory returns; a thrown
                    // exception becomes the reply instead.
                    return new File(path).getCanonicalPath();
                }, result, 0);
                return;
            default:
                result.notImplemented();
        }
    }

    // UiCallback kind 0 answers the value or the error's message; kind 1 answers through
    // DispatchTask 18.
    public void runOnArchiveThread(Callable<Object> work, Result result, int replyKind) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        ArchiveStore.executor.execute(() -> {
            try {
                // Every Throwable is caught, so the future always completes and the caller always
                // gets an answer.
                future.complete(work.call());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        });
        // ForwardingConsumer gets replyKind + 1, so reply kinds 0 and 1 become 1 and 2 here.
        future.whenComplete(new ForwardingConsumer(new UiCallback(activity, result, replyKind), replyKind + 1));
    }
}
