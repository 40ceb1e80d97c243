package app.dispatch;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.TextView;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.beltadex.beltadex.MainActivity;

import app.archive.ArchiveButtonListener;
import app.archive.ArchiveLock;
import app.archive.ArchiveMigration;
import app.archive.ArchiveStore;
import app.archive.NetworkChangeCallback;
import app.archive.PendingSpeech;
import app.archive.ReminderScheduler;
import app.callback.CallbackHolder;
import app.channel.ChannelHandler;
import app.channel.Result;
import app.common.MarkedValueStore;
import app.common.TypefaceTarget;
import app.concurrent.DelegatingTask;
import app.concurrent.TaskFuture;
import app.concurrent.ThreadSettings;
import app.error.CallError;
import app.error.MessageError;
import app.event.EventPriority;
import app.future.BaseFuture;
import app.instance.AppInstance;
import app.provider.ProviderHandler;
import app.provider.ValueProvider;
import app.ref.ValueHolder;
import app.registry.Registry;
import app.reply.CallResult;
import app.reply.ReplyChannel;
import app.reporting.FlagStore;
import app.reporting.ValueUpdater;
import app.storage.StorageGuard;
import app.task.TaskCompletion;
import app.text.TextSanitizer;
import app.transport.DeliveryContext;
import app.transport.DeliveryRuntime;
import app.transport.DeliveryTarget;
import app.upload.FlushTask;
import app.work.WorkItem;
import app.work.WorkRun;
import app.work.WorkState;
import app.worker.WorkerPool;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

import kotlin.collections.CollectionsKt;

/**
 * Runnable that performs one of several small tasks, chosen by the index
 * passed to the constructor, on the two objects it was given.
 */
public final class DispatchTask implements Runnable {

    public final Object extra;
    public final int secondary;
    public final Object main;

    /**
     * The index selects the branch in run. main and extra must have the types that branch casts
     * to, or run throws ClassCastException.
     */
    public DispatchTask(Object main, int secondary, Object extra) {
        this.secondary = secondary;
        this.main = main;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int secondary = this.secondary;
        boolean matches = false;
        switch (secondary) {
            case 0:
                DeferredProvider deferred = (DeferredProvider) this.main;
                ValueProvider provider = (ValueProvider) this.extra;
                // A provider may be supplied only once; any delegate other than EMPTY_PROVIDER
                // means an earlier call already set one.
                if (deferred.delegate != DeferredProvider.EMPTY_PROVIDER) {
                    throw new IllegalStateException("provide() can be called only once.");
                } else {
                    ProviderHandler pendingHandler = null;
                    // The handler is detached and the delegate published under the lock, then
                    // notified after the lock is released, so the callback runs without holding
                    // the provider's monitor.
                    synchronized (deferred) {
                        try {
                            ProviderHandler currentHandler = deferred.handler;
                            deferred.handler = null;
                            deferred.delegate = provider;
                            pendingHandler = currentHandler;
                        } finally {
                        }
                    }
                    pendingHandler.onProviderAvailable(provider);
                }
                return;
            case 1:
                LazySet lazySet = (LazySet) this.main;
                ValueProvider setProvider = (ValueProvider) this.extra;
                // The null check and the add happen under one lock on the set, so a provider is
                // either queued or resolved into values, never both.
                synchronized (lazySet) {
                    try {
                        Object values = lazySet.values;
                        if (values == null) {
                            lazySet.pendingProviders.add(setProvider);
                        } else {
                            lazySet.values.add(setProvider.get());
                        }
                    } finally {
                    }
                }
                return;
            case 2:
                ThreadSettings settings = (ThreadSettings) this.main;
                Runnable runnable = (Runnable) this.extra;
                // Priority and policy are applied to the thread running this task before the
                // wrapped runnable runs, and are not restored afterwards.
                android.os.Process.setThreadPriority(settings.priority);
                StrictMode.ThreadPolicy threadPolicy = settings.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 3:
                Callable callable = (Callable) this.main;
                DelegatingTask task = (DelegatingTask) this.extra;
                try {
                    Object value = callable.call();
                    TaskFuture future = (TaskFuture) task.future;
                    Object storedValue = value;
                    // A null result is stored as the NULL_VALUE marker, because a null slot is the
                    // empty state the swap expects.
                    if (value == null) {
                        storedValue = BaseFuture.NULL_VALUE;
                    }
                    // Only the call that swaps the empty slot for the value completes the future,
                    // so a future already completed or cancelled elsewhere keeps its state and is
                    // not completed twice.
                    if (BaseFuture.HELPER.casValue(future, null, storedValue)) {
                        BaseFuture.complete(future);
                    }
                    return;
                } catch (Exception ex) {
                    // Only Exceptions fail the task. Errors are not caught and propagate out of
                    // run.
                    task.setException(ex);
                    return;
                }
            case 4:
                ((FlagStore) this.main).setFlag((String) this.extra, Boolean.FALSE);
                return;
            case 5:
                ValueUpdater updater = (ValueUpdater) this.main;
                String rawValue = (String) this.extra;
                MarkedValueStore valueStore = updater.host.store;
                valueStore.getClass();
                // The comparison uses the sanitized form with a limit of 1024, not the raw input.
                String sanitizedValue = TextSanitizer.sanitize(rawValue, 1024);
                // Reading the old value and storing the new one happen under the reference's
                // monitor, so two concurrent updates cannot both see the same old value and both
                // schedule a write.
                synchronized (((AtomicMarkableReference) valueStore.currentValue)) {
                    String previousValue = (String) ((AtomicMarkableReference) valueStore.currentValue).getReference();
                    boolean same;

                    // A null value counts as a change only when something was stored before. For
                    // example, a previous value of "a" with a new null stores null and schedules a
                    // write, while null over null returns here.
                    if (sanitizedValue == null) {
                        same = matches;
                        if (previousValue == null) {
                            return;
                        }
                    } else {
                        same = sanitizedValue.equals(previousValue);
                    }
                    // The write is scheduled only for a real change, and it is submitted after the
                    // lock is released.
                    if (same) {
                        return;
                    }
                    ((AtomicMarkableReference) valueStore.currentValue).set(sanitizedValue, true);
                }
                ((WorkerPool) valueStore.workers).background.submit(new SingleDispatchTask(6, valueStore));
                return;
            case 6:
                JobService jobService = (JobInfoSchedulerService) this.main;
                JobParameters jobParameters = (JobParameters) this.extra;
                // false tells the scheduler that the job does not need to be rescheduled.
                jobService.jobFinished(jobParameters, false);
                return;
            case 7:
                String instanceName = (String) this.main;
                TaskCompletion completion = (TaskCompletion) this.extra;
                HashMap registryEntries = Registry.entries;
                try {
                    AppInstance appInstance = AppInstance.getInstance(instanceName);
                    try {
                        // An IllegalStateException from delete is ignored and the completion still
                        // gets a null result. Any other exception, including one from getInstance,
                        // fails it.
                        appInstance.delete();
                    } catch (IllegalStateException unused) {
                    }
                    completion.setResult(null);
                } catch (Exception e) {
                    completion.setException(e);
                }
                return;
            case 8:
                ((ReplyChannel) this.main).reply(((ValueHolder) this.extra).value);
                return;
            case 9:
                ReplyChannel errorChannel = (ReplyChannel) this.main;
                Exception exception = (Exception) this.extra;
                // Only the exception's message is sent back, not its type or stack trace.
                errorChannel.reply(new MessageError(exception.getMessage()));
                return;
            case 10:
                ((ReplyChannel) this.main).reply(this.extra);
                return;
            case 11:
                FlushTask flushTask = (FlushTask) this.main;
                CountDownLatch countDownLatch = (CountDownLatch) this.extra;
                try {
                    DeliveryTarget target = flushTask.target;
                    EventPriority priority = EventPriority.HIGHEST;
                    // The upload uses the target's context with its priority raised to HIGHEST.
                    DeliveryContext deliveryContext = ((DeliveryContext) target.deliveryContext).withPriority(priority);
                    DeliveryRuntime.getInstance().uploader.upload(deliveryContext, 1);
                } catch (Exception ignored) {
                }
                // Every upload exception is swallowed above, so the latch is always counted down
                // and a waiting thread is never left blocked by an upload failure.
                countDownLatch.countDown();
                return;
            case 12:
                CallbackHolder resultHolder = (CallbackHolder) this.main;
                CallResult callResult = (CallResult) this.extra;
                resultHolder.callback().onResult(callResult);
                return;
            case 13:
                CallbackHolder valueCallbackHolder = (CallbackHolder) this.main;
                ValueHolder valueHolder = (ValueHolder) this.extra;
                valueCallbackHolder.callback().reply(valueHolder.value);
                return;
            case 14:
                CallbackHolder errorHolder = (CallbackHolder) this.main;
                CallError callError = (CallError) this.extra;
                errorHolder.callback().reply(callError);
                return;
            case 15:
                Context context = (Context) this.main;
                CompletableFuture completableFuture = (CompletableFuture) this.extra;
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    BaseBundle bundle = applicationInfo.metaData;
                    String dataScope = null;
                    if (bundle != null) {
                        dataScope = bundle.getString("com.beltadex.productionDataScope");
                    }
                    // This step runs only when both the package name and the metadata value match
                    // exactly. A missing bundle leaves the scope null and skips it.
                    if ("com.beltadex.app".equals(context.getPackageName()) && "production-v1".equals(dataScope)) {
                        File dataDir = new File(context.getApplicationInfo().dataDir);
                        File noBackupFilesDir = context.getNoBackupFilesDir();
                        ArchiveStore.checkDataScope(dataDir, noBackupFilesDir, dataScope);
                    }
                    File preferencesFile = new File(context.getApplicationInfo().dataDir, "shared_prefs/FlutterSharedPreferences.xml");
                    ArchiveStore store = ArchiveStore.instance;
                    File archiveDir = ArchiveStore.archiveDirectory(context);
                    ReminderScheduler sched = ReminderScheduler.INSTANCE;
                    ArchiveMigration mig = new ArchiveMigration(preferencesFile, archiveDir, sched);
                    mig.ensureDirectory(archiveDir);
                    // The archive lock is held only while the migration step runs. It is closed on
                    // both paths, and a failure to close is attached as suppressed to the original
                    // error.
                    ArchiveLock lock = ArchiveLock.acquire(archiveDir);
                    boolean closing;
                    try {
                        closing = mig.resumeOrStartMigration();
                    } catch (Throwable error) {
                        try {
                            lock.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    lock.close();
                    ArchiveStore.closing = closing;
                    // When the migration reports closing, the size check against maxMemory is
                    // skipped.
                    if (!ArchiveStore.closing) {
                        StorageGuard.checkFileFits(preferencesFile, Runtime.getRuntime().maxMemory());
                    }
                    ArchiveStore.initialized = true;
                    // The future receives the closing flag. Any throwable from the steps above,
                    // including from the lock or the size check, completes it exceptionally
                    // instead of escaping from run.
                    completableFuture.complete(ArchiveStore.closing);
                    return;
                } catch (Throwable error) {
                    completableFuture.completeExceptionally(error);
                    return;
                }
            case 16:
                ChannelHandler handler = (ChannelHandler) this.main;
                NetworkChangeCallback callback = (NetworkChangeCallback) this.extra;
                // Only the callback currently registered on the handler reports. A callback that
                // has since been replaced is ignored.
                if (((NetworkChangeCallback) handler.quaternary) == callback) {
                    boolean cap = handler.isConnected();
                    ((ChannelHandler) handler.secondary).invokeMethod("changed", cap, null);
                }
                return;
            case 17:
                AtomicBoolean flag = (AtomicBoolean) this.main;
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) this.extra;
                // compareAndSet lets only the first run finish the pending broadcast, so finish is
                // called at most once for this PendingResult.
                if (flag.compareAndSet(false, true)) {
                    result.finish();
                }
                return;
            case 18:
                Throwable error = (Throwable) this.main;
                Result result2 = (Result) this.extra;
                // A null error reports success. Any error is mapped to the fixed code
                // archive_lock_failed.
                if (error == null) {
                    result2.success(null);
                } else {
                    result2.error("archive_lock_failed", "Archive storage lock owner/token invalid", null);
                }
                return;
            case 19:
                MainActivity activity = (MainActivity) this.main;
                Throwable error2 = (Throwable) this.extra;
                // The result can arrive after the activity is gone, so a finishing or destroyed
                // activity's UI is left untouched.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (error2 == null) {
                        // Elapsed time uses the elapsedRealtime clock, the same one startTimeMs is
                        // compared against, and it keeps counting during deep sleep.
                        Log.i("BeltaDexStartup", "stage=archive_ready elapsedMs=" + (SystemClock.elapsedRealtime() - activity.startTimeMs));
                        activity.engineReady = true;
                        activity.attachFlutterFragment();
                    } else {
                        String lang = Locale.getDefault().getLanguage();
                        TextView btn = new TextView(activity);
                        // The label is chosen by language code: Japanese, Chinese, otherwise
                        // English.
                        btn.setText(lang.equals("ja") ? "再試行" : lang.equals("zh") ? "重试" : "Retry");
                        // 17 is Gravity.CENTER.
                        btn.setGravity(17);
                        btn.setOnClickListener(new ArchiveButtonListener(activity));
                        activity.setContentView(btn);
                    }
                }
                return;
            case 20:
                WorkItem workItem = (WorkItem) this.main;
                WorkRun workRun = (WorkRun) this.extra;
                workItem.getClass();
                // beforeStart runs before currentRun is switched and onRunChanged runs after, so
                // listeners see the new run.
                workRun.beforeStart.run();
                workItem.currentRun = workRun;
                workItem.onRunChanged.run();
                return;
            case 21:
                WorkTracker tracker = (WorkTracker) this.main;
                WorkItem changedItem = (WorkItem) this.extra;
                synchronized (tracker) {
                    try {
                        // The running set is copied before it is modified, so the items that were
                        // running before this change can be updated afterwards.
                        HashSet previouslyRunning = new HashSet((HashSet) tracker.running);
                        ((HashSet) tracker.queued).remove(changedItem);
                        ((HashSet) tracker.running).add(changedItem);
                        WorkRun activeRun = changedItem.currentRun;
                        // The key mapping is kept only when the current run has a task whose
                        // future is done. Otherwise the run's key, when present, is removed.
                        if (activeRun == null || (DelegatingTask) activeRun.task == null || !((WorkState) activeRun.task.future).isDone()) {
                            WorkRun keyRun = changedItem.currentRun;
                            if ((keyRun != null ? keyRun.key() : null) != null) {
                                HashMap runsByKey = (HashMap) tracker.runsByKey;
                                WorkRun removedRun = changedItem.currentRun;
                                runsByKey.remove(removedRun != null ? removedRun.key() : null);
                            }
                        }
                        // The changed item is updated first, then every item that was running
                        // before this change.
                        tracker.update(changedItem);
                        Iterator it = previouslyRunning.iterator();
                        while (it.hasNext()) {
                            tracker.update((WorkItem) it.next());
                        }
                    } finally {
                    }
                }
                return;
            case 22:
                MainActivity ttsActivity = (MainActivity) this.main;
                if ((Integer) this.extra == TextToSpeech.SUCCESS) {
                    ttsActivity.ttsReady = true;
                    // The queue is copied and cleared first, so a request answered here cannot
                    // change it during iteration.
                    List<PendingSpeech> queued = CollectionsKt.toList(ttsActivity.pendingSpeechRequests);
                    ttsActivity.pendingSpeechRequests.clear();
                    for (PendingSpeech pendingSpeech : queued) {
                        ttsActivity.speak(pendingSpeech);
                    }
                } else {
                    ttsActivity.failPendingSpeech();
                    // The failed engine is dropped, so a later speak starts a new one.
                    if (ttsActivity.textToSpeech != null) {
                        ttsActivity.textToSpeech.shutdown();
                    }
                    ttsActivity.textToSpeech = null;
                    ttsActivity.ttsStarted = false;
                }
                return;
            default:
                // Any index not listed above, including a negative one, lands here and is treated
                // as a typeface result.
                TypefaceTarget typefaceTarget = (TypefaceTarget) this.main;
                Typeface typeface = (Typeface) this.extra;
                typefaceTarget.onTypefaceLoaded(typeface);
                return;
        }
    }
}
