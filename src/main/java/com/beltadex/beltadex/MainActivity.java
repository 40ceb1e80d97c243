/*
 * Hosts a Flutter UI inside a fragment and answers native requests for activity results,
 * permission results, text-to-speech and image preparation. onCreate starts opening the archive
 * store. onPostResume attaches the Flutter fragment once engineReady is true, building engine
 * shell arguments from intent extras and raising the surface frame rate to the display's fastest
 * mode. Pending Result callbacks are held in fields or helper objects, and onActivityResult and
 * onRequestPermissionsResult match request codes to take and answer them. Image helpers copy,
 * rescale and re-encode picked files into the cache or into PNG payloads, and release tears down
 * speech state when the activity is destroyed.
 */
package com.beltadex.beltadex;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.beltadex.beltadex.beta.R;

import app.archive.ArchivePlugin;
import app.archive.ArchiveStore;
import app.archive.ForwardingConsumer;
import app.archive.ImageHeaderListener;
import app.archive.NormalizedFeedbackImage;
import app.archive.NotificationSettingsChannel;
import app.archive.PendingSpeech;
import app.archive.ReadingFileLoader;
import app.archive.SplashExitListener;
import app.archive.SurfaceCallback;
import app.auth.OAuthSession;
import app.channel.ChannelHandler;
import app.channel.Result;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterShellArgs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import splash.SplashScreenHolder;

import startup.StartupCallback;

/**
 * Lifecycle callbacks are forwarded to flutterFragment whenever it exists; request codes matched
 * by this class are answered directly and not forwarded.
 */
public final class MainActivity extends FragmentActivity {

    /**
     * Captured when the activity object is constructed; the startup log lines report milliseconds
     * elapsed since this point, using the same monotonic clock.
     */
    public final long startTimeMs = SystemClock.elapsedRealtime();

    /**
     * Typed as ArchivePlugin because the fragment builder is given that class; stays null until
     * attachFlutterFragment commits it, and every forwarding callback checks it for null first.
     */
    public ArchivePlugin flutterFragment;
    /**
     * Gate for attachFlutterFragment: while it is false, each resume skips attaching the Flutter
     * fragment.
     */
    public boolean engineReady;
    /**
     * Together with linkChannel, decides whether onNewIntent delivers a deep link at once or
     * stores it in pendingLink.
     */
    public boolean linkHandlerReady;
    /**
     * Holds only the most recent undelivered deep link; a second link arriving before the handler
     * is ready overwrites the first.
     */
    public String pendingLink;
    public ChannelHandler linkChannel;
    public ChannelHandler profileChannel;
    public ChannelHandler nativeTtsChannel;
    public ChannelHandler appUpdateChannel;
    public ChannelHandler testerFeedbackChannel;
    public ChannelHandler systemShareChannel;
    public ChannelHandler networkClassChannel;
    public ChannelHandler homeArchiveChannel;
    public ChannelHandler activityChannel;
    public OAuthSession oauthSession;
    /**
     * Set by the first release call, so later calls return at once and the speech engine is shut
     * down only once.
     */
    public boolean released;
    public TextToSpeech textToSpeech;
    /**
     * speak needs this flag to be true and a non-null engine before it tries to talk; release
     * resets it together with ttsStarted.
     */
    public boolean ttsReady;
    public boolean ttsStarted;
    /**
     * Its pendingResult is answered when an activity result with request code 7431 arrives.
     */
    public NotificationSettingsChannel speechRecognitionRequest;

    /**
     * Answered once when an activity result with request code 7204 arrives, then cleared.
     */
    public Result avatarCallback;
    /**
     * Its pendingResult and executor drive the asynchronous load for request code 7206.
     */
    public ReadingFileLoader imagePickRequest;
    /**
     * Its pendingResult is answered with getPermissionStatus for request code 7414.
     */
    public NotificationSettingsChannel permissionRequest;

    /**
     * Answered once for request code 7205 with a list of encoded images or an error, then cleared.
     */
    public Result multiImageCallback;
    /**
     * Upper bound on how many images one 7205 result may contain; more than this yields a
     * too_many_images error, not a trimmed list.
     */
    public int maxImageCount = 5;

    /**
     * Speech requests waiting for an answer; failPendingSpeech answers each with false and empties
     * the list.
     */
    public final ArrayList<PendingSpeech> pendingSpeechRequests = new ArrayList<PendingSpeech>();

    public SplashScreenHolder splashScreenHolder;

    /**
     * Read both as the id of the FrameLayout set as the content view and as the container id in
     * the fragment transaction, so the two always match.
     */
    public final int containerViewId = 74520321;

    /**
     * Depth-first, pre-order search: the view itself is tested first, then each child subtree in
     * index order, and the first SurfaceView found wins. A plain View that is not a group, or a
     * tree without any SurfaceView, yields null.
     */
    public static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = viewGroup.getChildAt(i);
                SurfaceView surfaceView = findSurfaceView(childAt);
                if (surfaceView != null) {
                    return surfaceView;
                }
            }
        }
        return null;
    }

    public static String extractDeepLink(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && "beltadex".equalsIgnoreCase(data.getScheme())) {
                return data.toString();
            }
        }
        return null;
    }

    /**
     * Surface.setFrameRate exists from API 30, so this is only reached after the caller's SDK
     * check; a null or invalid surface is skipped and any error from the call is swallowed, so a
     * failed hint does not propagate into startup.
     */
    public static final void applyFrameRate(float frameRate, Surface surface) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        try {
            surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        } catch (Throwable unused) {
        }
    }

    /**
     * Called on every onPostResume but does work only once: it needs engineReady, no existing
     * fragment, and a fragment manager whose state is not saved, since committing a transaction
     * after state is saved throws.
     */
    public final void attachFlutterFragment() {
        if (this.engineReady && this.flutterFragment == null && !getSupportFragmentManager().isStateSaved()) {
            setTheme(R.style.NormalTheme);
            Log.i("BeltaDexStartup", "stage=flutter_attach elapsedMs=" + (SystemClock.elapsedRealtime() - this.startTimeMs));
            // A fresh FrameLayout becomes the whole content view and is the container the fragment
            // is added into below.
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setId(this.containerViewId);
            setContentView(frameLayout);
            Window window = getWindow();
            // The window draws its own status bar background with the fixed colour set next, and
            // the layout-stable and fullscreen flags let content lay out behind the system bars.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(1073741824);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            FlutterFragment.NewEngineFragmentBuilder flutterFragmentBuilder =
                    new FlutterFragment.NewEngineFragmentBuilder(ArchivePlugin.class);
            Intent intent = getIntent();
            // Collects engine shell flags from intent extras. Most are boolean extras that add
            // their flag only when true. vm-service-port is added only when above zero, so 8181
            // gives --vm-service-port=8181, while trace-to-file, profile-microtasks and dart-flags
            // are added whenever the extra is present at all.
            ArrayList<String> arrayList = new ArrayList<>();
            if (intent.getBooleanExtra("trace-startup", false)) {
                arrayList.add("--trace-startup");
            }
            if (intent.getBooleanExtra("start-paused", false)) {
                arrayList.add("--start-paused");
            }
            int vmServicePort = intent.getIntExtra("vm-service-port", 0);
            if (vmServicePort > 0) {
                arrayList.add("--vm-service-port=" + Integer.toString(vmServicePort));
            }
            if (intent.getBooleanExtra("disable-service-auth-codes", false)) {
                arrayList.add("--disable-service-auth-codes");
            }
            if (intent.getBooleanExtra("endless-trace-buffer", false)) {
                arrayList.add("--endless-trace-buffer");
            }
            if (intent.getBooleanExtra("use-test-fonts", false)) {
                arrayList.add("--use-test-fonts");
            }
            if (intent.getBooleanExtra("enable-dart-profiling", false)) {
                arrayList.add("--enable-dart-profiling");
            }
            if (intent.getBooleanExtra("profile-startup", false)) {
                arrayList.add("--profile-startup");
            }
            if (intent.getBooleanExtra("enable-software-rendering", false)) {
                arrayList.add("--enable-software-rendering");
            }
            if (intent.getBooleanExtra("skia-deterministic-rendering", false)) {
                arrayList.add("--skia-deterministic-rendering");
            }
            if (intent.getBooleanExtra("trace-skia", false)) {
                arrayList.add("--trace-skia");
            }
            String traceSkiaAllowlist = intent.getStringExtra("trace-skia-allowlist");
            if (traceSkiaAllowlist != null) {
                arrayList.add("--trace-skia-allowlist=".concat(traceSkiaAllowlist));
            }
            if (intent.getBooleanExtra("trace-systrace", false)) {
                arrayList.add("--trace-systrace");
            }
            if (intent.hasExtra("trace-to-file")) {
                arrayList.add("--trace-to-file=" + intent.getStringExtra("trace-to-file"));
            }
            if (intent.hasExtra("profile-microtasks")) {
                arrayList.add("--profile-microtasks");
            }
            // enable-impeller is three-way: absent adds nothing, true adds --enable-impeller=true,
            // and a present false adds --enable-impeller=false.
            if (intent.hasExtra("enable-impeller")) {
                if (intent.getBooleanExtra("enable-impeller", false)) {
                    arrayList.add("--enable-impeller=true");
                } else {
                    arrayList.add("--enable-impeller=false");
                }
            }
            if (intent.getBooleanExtra("enable-vulkan-validation", false)) {
                arrayList.add("--enable-vulkan-validation");
            }
            if (intent.getBooleanExtra("dump-skp-on-shader-compilation", false)) {
                arrayList.add("--dump-skp-on-shader-compilation");
            }
            if (intent.getBooleanExtra("cache-sksl", false)) {
                arrayList.add("--cache-sksl");
            }
            if (intent.getBooleanExtra("purge-persistent-cache", false)) {
                arrayList.add("--purge-persistent-cache");
            }
            if (intent.getBooleanExtra("verbose-logging", false)) {
                arrayList.add("--verbose-logging");
            }
            if (intent.hasExtra("dart-flags")) {
                arrayList.add("--dart-flags=" + intent.getStringExtra("dart-flags"));
            }
            flutterFragmentBuilder.shellArgs(new FlutterShellArgs(arrayList));
            // The fragment is told not to handle deep links; onNewIntent routes them through
            // linkChannel or pendingLink instead.
            flutterFragmentBuilder.handleDeeplinking(false);
            flutterFragmentBuilder.shouldAutomaticallyHandleOnBackPressed(true);
            flutterFragmentBuilder.shouldDelayFirstAndroidViewDraw(true);
            ArchivePlugin archivePlugin = flutterFragmentBuilder.build();
            this.flutterFragment = archivePlugin;
            // commitNow attaches synchronously, so the fragment's view can be read on the next
            // line; after a plain commit getView would still be null here.
            getSupportFragmentManager().beginTransaction().add(this.containerViewId, archivePlugin, "beltadex-flutter").commitNow();
            View view = archivePlugin.getView();
            // Mode lookup through getDisplay and Surface.setFrameRate need API 30, so on older
            // devices the method stops once the fragment is attached.
            if (view == null || Build.VERSION.SDK_INT < 30) {
                return;
            }
            try {
                // The fastest mode at the current resolution is used twice: its rate is registered
                // on the holder through SurfaceCallback for later surface events, and
                // applyFrameRate handles the surface that exists right now.
                Display.Mode mode = findHighestRefreshMode();
                if (mode != null) {
                    float refreshRate = mode.getRefreshRate();
                    SurfaceView surfaceView = findSurfaceView(view);
                    if (surfaceView == null) {
                        return;
                    }
                    SurfaceHolder holder = surfaceView.getHolder();
                    holder.addCallback(new SurfaceCallback(refreshRate));
                    applyFrameRate(refreshRate, holder.getSurface());
                }
            } catch (Throwable unused) {
            }
        }
    }

    /**
     * Snapshots the list and empties it before answering, so each queued Result gets false once
     * and the list is already empty while the callbacks run; a request queued from inside a
     * callback stays queued.
     */
    public final void failPendingSpeech() {
        ArrayList<PendingSpeech> arrayList = this.pendingSpeechRequests;
        List<PendingSpeech> pendingSpeeches = CollectionsKt.toList(arrayList);
        arrayList.clear();
        for (PendingSpeech pendingSpeech : pendingSpeeches) {
            pendingSpeech.result.success(Boolean.FALSE);
        }
    }

    /**
     * Copies the picked content uri byte for byte into a uniquely named file under
     * cache/profile_picker and returns it. The copy is flushed and synced to disk before the size
     * check. A stream that can't be opened, an empty result or any read or write error deletes the
     * partial file and rethrows.
     */
    public final File copyAvatarSource(Uri uri) throws IOException {
        File parentFile = new File(getCacheDir(), "profile_picker");
        parentFile.mkdirs();
        // A random UUID in the name keeps repeated picks from overwriting each other's source
        // files.
        File file = new File(parentFile, "source-" + UUID.randomUUID() + ".image");
        try {
            InputStream openInputStream = getContentResolver().openInputStream(uri);
            if (openInputStream == null) {
                throw new IllegalStateException("The selected image cannot be opened.");
            }
            try (InputStream input = openInputStream; FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.getFD().sync();
            }
            if (!file.isFile() || file.length() <= 0) {
                throw new IllegalStateException("The selected image is empty.");
            }
            return file;
        } catch (Throwable th) {
            file.delete();
            throw th;
        }
    }

    /**
     * Teardown called from onDestroy: queued speech is answered false first, then the engine is
     * stopped, shut down and dropped and the ready flags are cleared, so a later speak call
     * answers false.
     */
    public final void release() {
        if (this.released) {
            return;
        }
        this.released = true;
        failPendingSpeech();
        TextToSpeech textToSpeech = this.textToSpeech;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        TextToSpeech textToSpeech2 = this.textToSpeech;
        if (textToSpeech2 != null) {
            textToSpeech2.shutdown();
        }
        this.textToSpeech = null;
        this.ttsReady = false;
        this.ttsStarted = false;
    }

    /**
     * Turns a cropped image into a 512 by 512 JPEG of at most 256 KiB in the same profile_picker
     * folder. The path is canonicalised and must lie inside the canonical cache directory: the
     * trailing separator stops a sibling folder such as cache2 passing as cache, and
     * canonicalising turns cache/../files/x into a path outside the prefix, so it is rejected.
     */
    public final File finalizeAvatar(String croppedPath) throws IOException {
        Bitmap decodeStream;
        Bitmap createScaledBitmap;
        File croppedFile = new File(croppedPath).getCanonicalFile();
        File cacheDir = getCacheDir().getCanonicalFile();
        String cachePrefix = cacheDir.getPath() + File.separator;
        if (!croppedFile.isFile() || !croppedFile.getPath().startsWith(cachePrefix)) {
            throw new IllegalArgumentException("Only a cropped image inside the app cache may be finalized.");
        }
        // From API 28 ImageDecoder decodes with ImageHeaderListener passed in; earlier versions
        // use BitmapFactory, whose null return is turned into an exception.
        if (Build.VERSION.SDK_INT >= 28) {
            decodeStream = ImageDecoder.decodeBitmap(ImageDecoder.createSource(croppedFile), new ImageHeaderListener());
        } else {
            try (FileInputStream fileInputStream = new FileInputStream(croppedFile)) {
                decodeStream = BitmapFactory.decodeStream(fileInputStream);
                if (decodeStream == null) {
                    throw new IllegalArgumentException("The cropped profile image could not be decoded.");
                }
            }
        }
        if (decodeStream.getWidth() <= 0 || decodeStream.getHeight() <= 0) {
            throw new IllegalArgumentException("The cropped profile image has no pixels.");
        }
        try {
            // An image already 512 by 512 is reused without copying; any other size, including
            // non-square ones, is scaled with filtering to exactly 512 by 512, so aspect ratio is
            // not kept.
            if (decodeStream.getWidth() == 512 && decodeStream.getHeight() == 512) {
                createScaledBitmap = decodeStream;
            } else {
                createScaledBitmap = Bitmap.createScaledBitmap(decodeStream, 512, 512, true);
            }
            try {
                // Binary search for the highest JPEG quality that still fits in 256 KiB.
                int low = 1;
                // Example: quality 50 is tried first; if its output is within 262144 bytes it
                // becomes the best so far and the range moves to 51..100, trying 75; if 75 is too
                // large the range becomes 51..74, and so on. After about seven encodes jpeg holds
                // the highest quality that fit, relying on size growing with quality. If even
                // quality 1 is too large, jpeg stays null.
                byte[] jpeg = null;
                int high = 100;
                while (low <= high) {
                    int quality = (low + high) >>> 1;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    if (!createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)) {
                        throw new IllegalStateException("Android could not encode the profile image as JPEG.");
                    }
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    if (byteArray.length <= 262144) {
                        low = quality + 1;
                        jpeg = byteArray;
                    } else {
                        high = quality - 1;
                    }
                }
                if (jpeg == null) {
                    throw new IllegalArgumentException("The profile image cannot fit within 256 KiB.");
                }
                File pickerDir = new File(cacheDir, "profile_picker");
                pickerDir.mkdirs();
                File file = new File(pickerDir, "avatar-" + UUID.randomUUID() + ".jpg");
                // Writing to a .tmp sibling and renaming keeps a partly written avatar out of the
                // final name; the finally block deletes the temp file when the write or rename
                // failed, and after a successful rename it no longer exists.
                File tempFile = new File(file.getAbsolutePath() + ".tmp");
                try {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                        fileOutputStream.write(jpeg);
                        fileOutputStream.flush();
                        fileOutputStream.getFD().sync();
                    }
                    if (!tempFile.renameTo(file)) {
                        throw new IllegalStateException("The finalized profile image could not be committed.");
                    }
                } finally {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                return file;
            } finally {
                // The scaled copy is recycled only when it is a separate bitmap; when the decoded
                // bitmap was reused as-is, the outer finally alone recycles it, so no bitmap is
                // recycled twice. The returned file holds only bytes, so both bitmaps are freed on
                // success too.
                if (createScaledBitmap != decodeStream && !createScaledBitmap.isRecycled()) {
                    createScaledBitmap.recycle();
                }
            }
        } finally {
            if (!decodeStream.isRecycled()) {
                decodeStream.recycle();
            }
        }
    }

    /**
     * Among the supported modes with the same physical width and height as the current mode, picks
     * the one with the highest refresh rate. For a 1080x2400 panel offering 60, 90 and 120 Hz at
     * that size plus 120 Hz at 720x1600, the 1080x2400 120 Hz mode wins. Ties keep the earlier
     * mode, since only a strictly greater rate replaces it. No display, no current mode, no match
     * or any thrown error gives null.
     */
    public final Display.Mode findHighestRefreshMode() {
        Display display;
        try {
            // From API 30 the activity's own display is used; older versions use the window
            // manager's default display.
            if (Build.VERSION.SDK_INT >= 30) {
                display = getDisplay();
            } else {
                display = getWindowManager().getDefaultDisplay();
            }
            Display.Mode mode = display != null ? display.getMode() : null;
            if (display != null && mode != null) {
                Display.Mode[] supportedModes = display.getSupportedModes();
                ArrayList<Display.Mode> arrayList = new ArrayList<>();
                for (Display.Mode mode2 : supportedModes) {
                    if (mode2.getPhysicalWidth() == mode.getPhysicalWidth() && mode2.getPhysicalHeight() == mode.getPhysicalHeight()) {
                        arrayList.add(mode2);
                    }
                }
                Iterator<Display.Mode> iterator = arrayList.iterator();
                if (!iterator.hasNext()) {
                    return null;
                }
                Display.Mode next = iterator.next();
                if (iterator.hasNext()) {
                    float refreshRate = next.getRefreshRate();
                    do {
                        Display.Mode next2 = iterator.next();
                        float refreshRate2 = next2.getRefreshRate();
                        if (Float.compare(refreshRate, refreshRate2) < 0) {
                            next = next2;
                            refreshRate = refreshRate2;
                        }
                    } while (iterator.hasNext());
                }
                return next;
            }
            return null;
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * Turns a picked image into PNG bytes of at most 6,000,000 and returns them with the final
     * width and height. It reads the bounds first, decodes with a power-of-two sample size,
     * rescales so the bitmap fits 4096 wide, 8192 high and 8,000,000 pixels, then shrinks and
     * re-encodes until the bytes fit, giving up after ten PNG encodes that are all over the limit.
     */
    public final NormalizedFeedbackImage normalizeFeedbackImage(Uri uri) throws IOException {
        Bitmap createScaledBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills in the dimensions, so no pixel memory is allocated; a second stream
        // is opened for the real decode because this one has been consumed.
        options.inJustDecodeBounds = true;
        try (InputStream openInputStream = getContentResolver().openInputStream(uri)) {
            if (openInputStream == null) {
                throw new IllegalArgumentException("The selected image cannot be opened.");
            }
            BitmapFactory.decodeStream(openInputStream, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("The selected file is not a readable image.");
        }
        // Smallest power-of-two sample size that keeps the decoded image within the limits.
        int sampleSize = 1;
        while (true) {
            // Example: for bounds 12000x9000 the width stays above 4096 at sizes 1 and 2, and at 4
            // it is 3000x2250 = 6,750,000 pixels, so sampleSize is 4. Bounds 4000x3000 pass the
            // side tests but hold 12,000,000 pixels, so sampleSize becomes 2. The product is taken
            // in long so large bounds can't overflow.
            if (options.outWidth / sampleSize <= 4096 && options.outHeight / sampleSize <= 8192
                    && ((long) options.outHeight / sampleSize) * ((long) options.outWidth / sampleSize) <= 8000000) {
                break;
            }
            sampleSize *= 2;
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = sampleSize;
        // Asks for 32-bit ARGB pixels so the PNG keeps full colour and alpha.
        options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decodeStream;
        try (InputStream openInputStream2 = getContentResolver().openInputStream(uri)) {
            if (openInputStream2 == null) {
                throw new IllegalArgumentException("The selected image cannot be reopened.");
            }
            decodeStream = BitmapFactory.decodeStream(openInputStream2, null, options2);
            if (decodeStream == null) {
                throw new IllegalArgumentException("The selected image cannot be decoded.");
            }
        }
        try {
            // Checks the decoded bitmap itself against the same limits, since the sample size came
            // from header bounds; the square root turns the pixel budget into a per-side factor
            // and the smallest ratio wins. For a 3000x2250 decode the ratios are about 1.37, 3.64
            // and 1.09, so the bitmap is kept; only a factor below 0.999 resizes, and the bitmap
            // is never enlarged.
            double scale = Math.min(4096.0d / decodeStream.getWidth(), Math.min(8192.0d / decodeStream.getHeight(), Math.sqrt(8000000.0d / ((double) decodeStream.getWidth() * decodeStream.getHeight()))));
            if (scale < 0.999d) {
                Bitmap createScaledBitmap2 = Bitmap.createScaledBitmap(decodeStream, Math.max(1, (int) (decodeStream.getWidth() * scale)), Math.max(1, (int) (decodeStream.getHeight() * scale)), true);
                // The old bitmap is recycled as soon as it is replaced, so only one large bitmap
                // stays alive; decodeStream always points to the live one, which the finally block
                // frees.
                decodeStream.recycle();
                decodeStream = createScaledBitmap2;
            }
            int pass = 0;
            while (pass < 10) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                if (!decodeStream.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                    throw new IllegalStateException("Android could not encode the selected image as PNG.");
                }
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                if (byteArray.length <= 6000000) {
                    return new NormalizedFeedbackImage(byteArray, decodeStream.getWidth(), decodeStream.getHeight());
                }
                // The factor aims at 5,100,000 bytes, under the 6,000,000 limit, taking PNG size
                // to track pixel area, hence the square root, and each pass cuts each side by at
                // least 15%. For 9,000,000 bytes the factor is about 0.753, so 2000x1500 becomes
                // 1505x1129; for 6,500,000 bytes the root is about 0.886 and is capped at 0.85.
                double shrink = Math.min(0.85d, Math.sqrt(5100000.0d / byteArray.length));
                int width = Math.max(1, (int) (decodeStream.getWidth() * shrink));
                int height = Math.max(1, (int) (decodeStream.getHeight() * shrink));
                // When neither side can get smaller, as at a floor of 1 pixel, further passes
                // can't make progress, so this fails instead of looping.
                if (width >= decodeStream.getWidth() && height >= decodeStream.getHeight()) {
                    throw new IllegalArgumentException("The selected image cannot be reduced below 6 MB.");
                }
                createScaledBitmap = Bitmap.createScaledBitmap(decodeStream, width, height, true);
                decodeStream.recycle();
                pass++;
                decodeStream = createScaledBitmap;
            }
            throw new IllegalStateException("The selected image remains larger than 6 MB.");
        } finally {
            if (!decodeStream.isRecycled()) {
                decodeStream.recycle();
            }
        }
    }

    /**
     * Asks the window to prefer the fastest mode at the current resolution. It returns early when
     * the attributes already hold that mode id and rate, so calls from onCreate and every
     * onPostResume don't set attributes or log again. Any failure is swallowed.
     */
    public final void applyPreferredDisplayMode() {
        try {
            Display.Mode mode = findHighestRefreshMode();
            if (mode != null) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                if (attributes.preferredDisplayModeId == mode.getModeId()
                        && attributes.preferredRefreshRate == mode.getRefreshRate()) {
                    return;
                }
                attributes.preferredDisplayModeId = mode.getModeId();
                attributes.preferredRefreshRate = mode.getRefreshRate();
                getWindow().setAttributes(attributes);
                Log.i("BeltaDexDisplay", "preferredDisplayMode=" + mode.getModeId() + " refreshRate=" + mode.getRefreshRate());
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Answers each request once with true or false; with no ready engine the answer is false. The
     * requested language tag is tried first; if unavailable, a fallback by language code is tried:
     * en maps to US English, ja and jp to Japanese, zh and cn to Chinese, and any other code to
     * the bare language, so fr-CA falls back to fr. If the fallback is also unavailable, or
     * setLanguage rejects it, the answer is false.
     */
    public final void speak(PendingSpeech pendingSpeech) {
        TextToSpeech textToSpeech = this.textToSpeech;
        if (!this.ttsReady || textToSpeech == null) {
            pendingSpeech.result.success(Boolean.FALSE);
            return;
        }
        Result result = pendingSpeech.result;
        Locale locale = Locale.forLanguageTag(pendingSpeech.languageCode);
        if (textToSpeech.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
            switch (locale.getLanguage().toLowerCase(Locale.ROOT)) {
                case "cn":
                    locale = Locale.CHINESE;
                    break;
                case "en":
                    locale = Locale.US;
                    break;
                case "ja":
                    locale = Locale.JAPANESE;
                    break;
                case "jp":
                    locale = Locale.JAPANESE;
                    break;
                case "zh":
                    locale = Locale.CHINESE;
                    break;
                default:
                    locale = new Locale(locale.getLanguage());
                    break;
            }
            if (textToSpeech.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
                locale = null;
            }
        }
        if (locale != null && textToSpeech.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE) {
            // The reply is true only when speak succeeds. Each utterance gets a unique id.
            result.success(Boolean.valueOf(textToSpeech.speak(pendingSpeech.text, pendingSpeech.queueMode, null, "beltadex-" + UUID.randomUUID()) == TextToSpeech.SUCCESS));
            return;
        }
        result.success(Boolean.FALSE);
    }

    /**
     * Builds a name for a feedback image from the provider's display name column. Slashes,
     * backslashes, control characters below space and DEL become underscores, surrounding
     * whitespace is trimmed and the result is cut to 120 characters, so a/b.png becomes a_b.png. A
     * missing cursor, row or name, or a name left empty, falls back to a fixed prefix plus index+1
     * and .png, so index 0 ends in 1.png.
     */
    public final String queryDisplayName(Uri uri, int index) throws IOException {
        String name = null;
        Cursor query = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (query != null) {
            try (Cursor cursor = query) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        if (name == null) {
            name = "";
        }
        ArrayList<Character> arrayList = new ArrayList<>(name.length());
        for (int i = 0; i < name.length(); i++) {
            char charAt = name.charAt(i);
            if (charAt == '/' || charAt == '\\' || charAt < ' ' || charAt == 127) {
                charAt = '_';
            }
            arrayList.add(Character.valueOf(charAt));
        }
        // A limit of -1 joins every character with no separator, so the truncation marker is never
        // appended.
        String trimmed = StringsKt.trim(CollectionsKt.joinToString(arrayList, "", "", "", -1, "...", null)).toString();
        String substring = trimmed.substring(0, 120 <= trimmed.length() ? 120 : trimmed.length());
        if (substring.length() == 0) {
            return "\u56fe\u7247" + (index + 1) + ".png";
        }
        return substring;
    }

    /**
     * Routes results by request code: 7431 speech recognition, 7206 single file load, 7204 avatar
     * source, 7205 feedback images; the first two match only while their holder object is set.
     * Each matched branch returns without calling super or the fragment; every other code goes to
     * super and then to the Flutter fragment.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        NotificationSettingsChannel notificationSettingsChannel = this.speechRecognitionRequest;
        if (notificationSettingsChannel != null && requestCode == 7431) {
            Result result = notificationSettingsChannel.pendingResult;
            // Cleared before answering, so a repeated delivery finds no result and can't reply
            // twice.
            notificationSettingsChannel.pendingResult = null;
            if (result != null) {
                if (resultCode != RESULT_OK) {
                    result.success(MapsKt.mapOf(new Pair<>("status", "cancelled"), new Pair<>("transcript", null)));
                    return;
                }
                ArrayList<String> results = null;
                if (intent != null) {
                    results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                }
                // The first non-blank recognition alternative becomes the transcript with status
                // ok; a non-OK result, a missing list or only blank alternatives all give status
                // cancelled with a null transcript.
                String transcript = null;
                if (results != null) {
                    for (String alternative : results) {
                        if (!StringsKt.isBlank(alternative)) {
                            transcript = alternative;
                            break;
                        }
                    }
                }
                if (transcript == null) {
                    result.success(MapsKt.mapOf(new Pair<>("status", "cancelled"), new Pair<>("transcript", null)));
                    return;
                } else {
                    result.success(MapsKt.mapOf(new Pair<>("status", "ok"), new Pair<>("transcript", transcript)));
                    return;
                }
            }
            return;
        }
        ReadingFileLoader readingFileLoader = this.imagePickRequest;
        if (readingFileLoader != null && requestCode == 7206) {
            Result result = readingFileLoader.pendingResult;
            if (result == null) {
                return;
            }
            Uri data = intent != null ? intent.getData() : null;
            if (resultCode == RESULT_OK && data != null) {
                // Loading runs on the loader's executor, off the main thread. pendingResult is left
                // set here and is cleared only on the cancel path below.
                readingFileLoader.loadTask = readingFileLoader.executor.submit(() -> readingFileLoader.loadFile(data, result));
                return;
            } else {
                readingFileLoader.pendingResult = null;
                result.success(null);
                return;
            }
        }
        if (requestCode == 7204) {
            // Taken and cleared before the copy, so even a failing copy answers only once. The
            // copy runs on the thread that delivered the activity result; a failure becomes an
            // avatar_source_failed error carrying the exception message or a default text, and a
            // cancel or missing uri answers null.
            Result result = this.avatarCallback;
            this.avatarCallback = null;
            if (result == null) {
                return;
            }
            Uri data = intent != null ? intent.getData() : null;
            if (resultCode == RESULT_OK && data != null) {
                try {
                    result.success(copyAvatarSource(data).getAbsolutePath());
                    return;
                } catch (Throwable th) {
                    String message = th.getMessage();
                    result.error("avatar_source_failed", message == null ? "The selected image could not be saved." : message, null);
                    return;
                }
            }
            result.success(null);
            return;
        }
        if (requestCode == 7205) {
            Result result = this.multiImageCallback;
            this.multiImageCallback = null;
            if (result == null) {
                return;
            }
            // A non-OK result, a missing intent or no uris answers an empty list, not an error.
            List emptyList = CollectionsKt.emptyList();
            if (resultCode != RESULT_OK || intent == null) {
                result.success(emptyList);
                return;
            }
            ArrayList<Uri> uris = new ArrayList<>();
            // Multi-select results arrive as ClipData and are read in order; the single data uri
            // is used only when ClipData is absent.
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else {
                Uri data = intent.getData();
                if (data != null) {
                    uris.add(data);
                }
            }
            if (uris.isEmpty()) {
                result.success(emptyList);
                return;
            }
            // Example: with maxImageCount 5, picking six images answers too_many_images with
            // "Select at most 5 images." and none are processed.
            int maxImageCount = this.maxImageCount;
            if (uris.size() > maxImageCount) {
                result.error("too_many_images", "Select at most " + maxImageCount + " images.", null);
                return;
            }
            // Decoding, rescaling and PNG encoding run on the archive executor, off the main
            // thread; the answer comes back on the UI thread.
            ArchiveStore.executor.execute(() -> {
                try {
                    // Images are processed in selection order and the running PNG byte total is
                    // checked after each one; crossing 20,000,000 bytes fails the whole batch, so
                    // no partial list is returned. Each entry carries base64 PNG without line
                    // breaks, its byte count, dimensions and a sanitised display name, with
                    // fallback names numbered from 1.
                    ArrayList<Map<String, Object>> images = new ArrayList<>(uris.size());
                    int totalBytes = 0;
                    for (int index = 0; index < uris.size(); index++) {
                        Uri uri = uris.get(index);
                        NormalizedFeedbackImage image = normalizeFeedbackImage(uri);
                        totalBytes += image.data.length;
                        if (totalBytes > 20000000) {
                            throw new IllegalArgumentException("Selected feedback images exceed 20 MB in total.");
                        }
                        images.add(MapsKt.mapOf(new Pair<>("pngBase64", Base64.encodeToString(image.data, Base64.NO_WRAP)), new Pair<>("byteCount", Integer.valueOf(image.data.length)), new Pair<>("width", Integer.valueOf(image.width)), new Pair<>("height", Integer.valueOf(image.height)), new Pair<>("displayName", queryDisplayName(uri, index))));
                    }
                    runOnUiThread(() -> result.success(images));
                } catch (Throwable error) {
                    String message = error.getMessage();
                    runOnUiThread(() -> result.error("image_normalization_failed", message == null ? "The selected image could not be prepared." : message, null));
                }
            });
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
        ArchivePlugin archivePlugin = this.flutterFragment;
        if (archivePlugin != null) {
            archivePlugin.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * NormalTheme is set before super.onCreate so it applies to the window from the start. super
     * receives null instead of the saved bundle, so the fragment manager restores no fragments and
     * attachFlutterFragment creates the Flutter fragment again. The exit-animation listener needs
     * the API 31 splash screen.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        setTheme(R.style.NormalTheme);
        super.onCreate(null);
        if (Build.VERSION.SDK_INT >= 31) {
            getSplashScreen().setOnExitAnimationListener(new SplashExitListener());
        }
        applyPreferredDisplayMode();
        Log.i("BeltaDexStartup", "stage=native_created elapsedMs=" + (SystemClock.elapsedRealtime() - this.startTimeMs));
        // Opening the archive store is started here, and its completion handler wraps a
        // StartupCallback bound to this activity.
        ArchiveStore.instance.openArchive(this).whenComplete(new ForwardingConsumer(new StartupCallback(1, this), 3));
    }

    /**
     * release runs before super.onDestroy, answering queued speech with false and shutting down
     * the speech engine.
     */
    @Override
    public final void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, including the shell-argument read in
     * attachFlutterFragment, see this newest intent. The fragment receives the intent first; any
     * beltadex link is then sent through linkChannel as an onLink call when the handler is ready,
     * or kept in pendingLink otherwise.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ArchivePlugin archivePlugin = this.flutterFragment;
        if (archivePlugin != null) {
            archivePlugin.onNewIntent(intent);
        }
        String link = extractDeepLink(intent);
        if (link == null) {
            return;
        }
        ChannelHandler channel = this.linkChannel;
        if (this.linkHandlerReady && channel != null) {
            channel.invokeMethod("onLink", link, null);
        } else {
            this.pendingLink = link;
        }
    }

    /**
     * Applies the display preference and tries the fragment attach on every resume before
     * forwarding onPostResume, so a fragment created in this call also receives the forwarded
     * callback.
     */
    @Override
    public final void onPostResume() {
        super.onPostResume();
        applyPreferredDisplayMode();
        attachFlutterFragment();
        ArchivePlugin archivePlugin = this.flutterFragment;
        if (archivePlugin != null) {
            archivePlugin.onPostResume();
        }
    }

    /**
     * Request code 7414, while permissionRequest is set, is answered with the holder's current
     * permission status after clearing its pendingResult, so it is answered once, and is not
     * passed to super or the fragment. Other codes go to super and then to the fragment.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NotificationSettingsChannel notificationSettingsChannel = this.permissionRequest;
        if (notificationSettingsChannel != null && requestCode == 7414) {
            Result result = notificationSettingsChannel.pendingResult;
            if (result != null) {
                notificationSettingsChannel.pendingResult = null;
                result.success(notificationSettingsChannel.getPermissionStatus());
                return;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArchivePlugin archivePlugin = this.flutterFragment;
        if (archivePlugin != null) {
            archivePlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The base class handles memory pressure first, then the level is forwarded to the fragment if
     * one exists.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ArchivePlugin archivePlugin = this.flutterFragment;
        if (archivePlugin != null) {
            archivePlugin.onTrimMemory(level);
        }
    }

    /**
     * Forwarded to the fragment after the base class, only when a fragment exists.
     */
    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        ArchivePlugin archivePlugin = this.flutterFragment;
        if (archivePlugin != null) {
            archivePlugin.onUserLeaveHint();
        }
    }
}
