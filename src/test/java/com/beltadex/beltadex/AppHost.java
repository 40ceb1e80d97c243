/*
 * Runs MainActivity under Robolectric and answers for the Dart side. run reads the script, feeds
 * its leading lines to setUp until one is not a setup line, launches, and then executes each
 * remaining line with step, followed by settle and report. The pieces share state: setUp writes
 * the launch intent and the accounts that launch later uses, call fills replies, and report drains
 * replies and advances the shown counters and identity set so that each report prints only what is
 * new. Anything that posts work needs a settle afterwards, because the archive open and image
 * picking run on executors and hand their results to the main looper.
 */
package com.beltadex.beltadex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.archive.ArchiveStore;
import app.channel.Result;

import io.flutter.embedding.engine.FlutterEngine;

import messaging.MessageChannel;
import messaging.MethodCall;
import messaging.StandardCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The example of the README's start command. Android is played by Robolectric and the Dart side by
 * this class: it launches MainActivity, then runs the script named by -Dapp.script, one step a
 * line (../shared/START.md), and prints what the app answers, sends, starts, posts and schedules.
 * Tests use its helpers to take the same path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** The package of the apps that the script's handles lines add unless they name one. */
    public static final String DEVICE_APP = "com.example.device";

    /**
     * Set by launch; destroy and restart steps drive the lifecycle through it.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Entries read "channel method = json" or "channel method ! ..."; report prints and clears
     * them, and answer removes the one it waited for.
     */
    public final List<String> replies = new ArrayList<>();
    /** The accounts of the script's account lines: type, name and token. */
    public final List<String[]> accounts = new ArrayList<>();
    /**
     * Setup lines change its extras, action and data before launch, and the same intent is reused
     * by every restart, so those changes persist.
     */
    public final Intent launch = new Intent(Intent.ACTION_MAIN);
    /**
     * How many entries of messenger().sent have already been printed; restart resets it so the new
     * activity's messages print from their start.
     */
    private int sentShown;
    /**
     * Offset into ShadowLog's list, which is never cleared here, so only new log items are
     * printed.
     */
    private int logsShown;
    /**
     * Printed prefix of the TextToSpeech spoken list; ttsInit resets it to zero.
     */
    private int spokenShown;
    /**
     * Compared by identity rather than equals, so a notification or alarm prints once as an
     * object, and a new object with equal contents still prints.
     */
    private final java.util.Set<Object> shown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * The last network set by network(); it is kept so that a later switch to "none" can pass it
     * to onLost.
     */
    private Network network;

    @Test
    public void run() throws Exception {
        // With no script property, the run launches and reports with no steps; relative paths in a
        // script resolve against the script's own directory.
        String script = System.getProperty("app.script");
        Path base = script == null ? Paths.get(".") : Paths.get(script).toAbsolutePath().getParent();
        List<String> lines = script == null ? List.of() : Files.readAllLines(Paths.get(script));
        int next = 0;
        // Leading setup lines, blanks and comments are consumed here. For example, "prefs p.xml",
        // "extra x true", "call ..." stops with next at 2, so the launch sees both setups.
        while (next < lines.size() && setUp(lines.get(next).trim(), base)) {
            next++;
        }
        launch();
        // When no fragment is attached, handle turns the archive future's outcome into its error
        // (null on success) so the reason for the retry label is printed.
        System.out.println(activity.flutterFragment != null ? "started: flutter fragment attached"
                : "started: retry label shown (" + ArchiveStore.archiveFuture.handle((done, error) -> error).get() + ")");
        if (activity.flutterFragment != null) {
            // Prints the names of every channel that has a handler registered with the engine's
            // messenger.
            System.out.println("channels: " + String.join(" ", messenger().handlers.keySet()));
            System.out.println("shell args: " + String.join(" ", engine().shellArgs.args));
        }
        report();
        for (String line : lines.subList(next, lines.size())) {
            // The comment test runs on the untrimmed line; an indented "#" line reaches step,
            // which falls through to setUp, which accepts it and does nothing.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            step(line.trim(), base);
            // Settling before the report lets replies, posts and alarms caused by the step appear
            // under that step's "> " line.
            settle();
            report();
        }
    }

    /** Launches MainActivity with the launch intent and lets the archive open. */
    public MainActivity launch() {
        // The component is set here rather than in setUp so that a link line, which replaces the
        // action and data, still targets MainActivity.
        launch.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // With strict checking, startActivity fails for intents that no registered activity
        // resolves, so the following handles calls give the targets the app may start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles("android.content.pm.action.REQUEST_PERMISSIONS", RuntimeEnvironment.getApplication().getPackageManager().getPermissionControllerPackageName());
        handles("android.settings.APP_NOTIFICATION_SETTINGS", "com.android.settings");
        handles("android.settings.MANAGE_UNKNOWN_APP_SOURCES", "com.android.settings");
        handles("android.provider.action.PICK_IMAGES", "com.android.documentsui");
        handles(Intent.ACTION_OPEN_DOCUMENT, "com.android.documentsui");
        // setup() takes the activity through create, start and resume before the archive open has
        // finished.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Accounts are added only once an activity exists, because AccountManager is fetched from
        // its context.
        accounts.forEach(account -> addAccount(activity, account[0], account[1], account[2]));
        // Lets the archive open complete so that the fragment is attached or the retry label is
        // shown before launch returns.
        settle();
        return activity;
    }

    /**
     * Throws NullPointerException while the retry label is shown, since no fragment exists then.
     */
    public FlutterEngine engine() {
        return activity.flutterFragment.engine;
    }

    public MessageChannel messenger() {
        return engine().dartExecutor.messenger;
    }

    /** Sends a method call as the Dart side would; the reply is added to replies when it comes. */
    public void call(String channel, String method, Object arguments) {
        String label = channel + " " + method;
        // The reply callback runs whenever the messenger answers; until it does, replies has no
        // entry for this call.
        messenger().deliver(channel, StandardCodec.INSTANCE.encodeMethodCall(new MethodCall(arguments, method)),
                reply -> StandardCodec.INSTANCE.decodeEnvelope((ByteBuffer) reply, new Result() {
                    @Override
                    public void success(Object value) {
                        replies.add(label + " = " + json(value));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        replies.add(label + " ! " + code + ": " + message);
                    }

                    @Override
                    public void notImplemented() {
                        replies.add(label + " ! not implemented");
                    }
                }));
    }

    /** The reply, once the work behind it has run: "= value", "! code: message" or "(pending)". */
    public String answer(String channel, String method, Object arguments) {
        // Remembers the size of replies so that the first entry added after the call can be found.
        int before = replies.size();
        call(channel, method, arguments);
        settle();
        // The substring drops "channel method " and leaves the result: for channel "a/b" and
        // method "m", "a/b m = 1" becomes "= 1" at index 3+1+2=6.
        return replies.size() > before ? replies.remove(before).substring(channel.length() + method.length() + 2) : "(pending)";
    }

    /** What a new app process starts with: no archive open yet. */
    public static void restartProcess() {
        // Clears ArchiveStore's static state so the next launch opens the archive from scratch, as
        // a fresh process would.
        ArchiveStore.archiveFuture = null;
        ArchiveStore.initialized = false;
        ArchiveStore.closing = false;
    }

    /** Runs the main looper and the app's background executors until they are idle. */
    public void settle() {
        // Each round drains the executors, then the main looper, so work can hop between them; a
        // chain longer than four hops is left for the next settle.
        for (int round = 0; round < 4; round++) {
            drain(ArchiveStore.executor);
            // The image executor is drained only while the activity holds a pick request.
            if (activity != null && activity.imagePickRequest != null) {
                drain(activity.imagePickRequest.executor);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void drain(ExecutorService executor) {
        try {
            // Waiting for an empty task lets the tasks queued before it run; the 30-second bound
            // keeps a stuck task from hanging the run.
            executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception shutDown) {
            // a shut-down executor has nothing left to run
        }
    }

    /**
     * Returns true for a recognised setup word, a blank line or a comment; in run, false ends the
     * setup phase, while step ignores the result.
     */
    private boolean setUp(String line, Path base) throws Exception {
        String[] word = line.split(" ", 2);
        Application app = RuntimeEnvironment.getApplication();
        switch (word[0]) {
            case "prefs":
                // Copies a script-relative file over the Flutter shared preferences file, creating
                // shared_prefs if it is missing.
                File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs/FlutterSharedPreferences.xml");
                prefs.getParentFile().mkdirs();
                Files.copy(base.resolve(word[1]), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            case "extra":
                String[] extra = word[1].split(" ", 2);
                // The text after the key is parsed as JSON, so "true" becomes Boolean and "5"
                // becomes Integer; any other value, such as a long number or a bare word, is
                // stored as its string form.
                Object value = new JSONTokener(extra[1]).nextValue();
                if (value instanceof Boolean) {
                    launch.putExtra(extra[0], (Boolean) value);
                } else if (value instanceof Integer) {
                    launch.putExtra(extra[0], (Integer) value);
                } else {
                    launch.putExtra(extra[0], value.toString());
                }
                return true;
            case "handles":
                String[] handles = word[1].split(" ");
                // With no package named, the handler belongs to DEVICE_APP.
                handles(handles[0], handles.length > 1 ? handles[1] : DEVICE_APP);
                return true;
            case "account":
                // Stored as type, name and token words and applied by launch.
                accounts.add(word[1].split(" "));
                return true;
            case "network":
                network(word[1]);
                return true;
            case "link":
                // Turns the launch into a VIEW of this URI, as if the app were opened from a link.
                launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(word[1]));
                return true;
            case "allow-installs":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                return true;
            case "display":
                // Each space-separated word is a refresh rate, for example "display 60 120".
                display(Arrays.stream(word[1].split(" ")).map(Float::valueOf).toArray(Float[]::new));
                return true;
            default:
                return line.isEmpty() || line.startsWith("#");
        }
    }

    private void step(String line, Path base) throws Exception {
        String[] word = line.split(" ", 2);
        switch (word[0]) {
            case "call":
                // $DATA expands to the app's data directory before splitting, so it may appear in
                // the JSON arguments; the third part is optional and is converted by value.
                String[] call = word[1].replace("$DATA", activity.getApplicationInfo().dataDir).split(" ", 3);
                call(call[0], call[1], call.length > 2 ? value(new JSONTokener(call[2]).nextValue()) : null);
                return;
            case "link":
                // Delivers the link to the running activity through onNewIntent instead of
                // relaunching it.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(word[1])));
                return;
            case "result":
                // Words are request code, result code and then any URIs; "file:" URIs resolve
                // against the script directory.
                String[] result = word[1].split(" ");
                Intent data = new Intent();
                List<Uri> uris = new ArrayList<>();
                for (String uri : Arrays.asList(result).subList(2, result.length)) {
                    uris.add(uri.startsWith("file:") ? Uri.fromFile(base.resolve(uri.substring(5)).toFile()) : Uri.parse(uri));
                }
                // One URI goes in data, several go in ClipData with the first as its first item,
                // and none leaves the intent empty.
                if (uris.size() == 1) {
                    data.setData(uris.get(0));
                } else if (uris.size() > 1) {
                    ClipData clip = ClipData.newRawUri("images", uris.get(0));
                    uris.subList(1, uris.size()).forEach(uri -> clip.addItem(new ClipData.Item(uri)));
                    data.setClipData(clip);
                }
                activity.onActivityResult(Integer.parseInt(result[0]), Integer.parseInt(result[1]), data);
                return;
            case "speech":
                Intent speech = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(word[1])));
                // A result code of -1 equals Activity.RESULT_OK, and the text is delivered as the
                // single recognition result.
                activity.onActivityResult(7431, -1, speech);
                return;
            case "broadcast":
                String[] broadcast = word[1].split(" ", 2);
                broadcast(broadcast[0], broadcast.length > 1 ? broadcast[1] : null);
                return;
            // Does nothing itself; run still settles and reports, which lets pending work finish.
            case "wait":
                return;
            case "tts-init":
                String[] tts = word[1].split(" ");
                ttsInit(Integer.parseInt(tts[0]), Arrays.copyOfRange(tts, 1, tts.length));
                return;
            case "permission":
                permission(word[1].equals("granted"));
                return;
            case "click":
                // Clicks only when the first content view is a TextView, which is how the retry
                // label is found; otherwise the step has no effect.
                View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                if (content instanceof TextView) {
                    content.performClick();
                }
                return;
            case "destroy":
                controller.pause().stop().destroy();
                return;
            case "restart":
                // Skips the lifecycle calls when a destroy step already ended the activity.
                if (!activity.isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                restartProcess();
                launch();
                // The new activity brings a new messenger, so counting of sent messages starts
                // over.
                sentShown = 0;
                System.out.println(activity.flutterFragment != null ? "started: flutter fragment attached" : "started: retry label shown");
                return;
            case "network":
                network(word[1]);
                return;
            case "put":
                String[] put = word[1].split(" ", 2);
                // Copies a script-relative file to a path under the data directory, creating its
                // parents.
                File target = new File(activity.getApplicationInfo().dataDir, put[1]);
                target.getParentFile().mkdirs();
                Files.copy(base.resolve(put[0]), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            case "file":
                File file = new File(activity.getApplicationInfo().dataDir, word[1]);
                // A directory prints its entries sorted by name, a file prints its text, and a
                // missing path prints "(none)".
                String[] names = file.list();
                System.out.println(names != null ? String.join(" ", new java.util.TreeSet<>(Arrays.asList(names)))
                        : file.isFile() ? Files.readString(file.toPath()) : "(none)");
                return;
            default:
                // Setup words such as network or handles work here as well; words unknown to both
                // switches are ignored without error.
                setUp(line, base);
        }
    }

    /** Gives the device an app in the package for the action, with or without data and type. */
    public static void handles(String action, String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        // The activity name is the package, a dot, and the action with dots turned into
        // underscores, for example com.example.device.android_intent_action_VIEW.
        ComponentName component = new ComponentName(packageName, packageName + "." + action.replace('.', '_'));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // The three filters match intents with no data, with any MIME type, or with a URI in one
        // of the listed schemes. Each filter carries all three categories, so an intent carrying
        // any subset of them still passes.
        for (int kind = 0; kind < 3; kind++) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            if (kind == 1) {
                try {
                    filter.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException impossible) {
                    throw new AssertionError(impossible);
                }
            } else if (kind == 2) {
                for (String scheme : new String[] {"https", "http", "content", "file", "package", "beltadex"}) {
                    filter.addDataScheme(scheme);
                }
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** An account whose authenticator issues the token for every scope. */
    @SuppressWarnings("unchecked")
    public static void addAccount(android.content.Context context, String type, String name, String token) {
        AccountManager manager = AccountManager.get(context);
        Account account = new Account(name, type);
        shadowOf(manager).addAccount(account);
        // get is overridden so that every scope, including unknown ones, yields the same token.
        Map<String, String> everyScope = new HashMap<>() {
            @Override
            public String get(Object scope) {
                return token;
            }
        };
        ((Map<Account, Map<String, String>>) ReflectionHelpers.getField(shadowOf(manager), "authTokens")).put(account, everyScope);
    }

    /** Gives the default display modes at its resolution with these refresh rates. */
    public static void display(Float... rates) {
        Display display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Display.Mode[] modes = new Display.Mode[rates.length];
        for (int index = 0; index < rates.length; index++) {
            // Modes are numbered from 1 at the display's current resolution, so rates 60, 120 and
            // 90 become modes 1, 2 and 3.
            modes[index] = new Display.Mode(index + 1, display.getMode().getPhysicalWidth(), display.getMode().getPhysicalHeight(), rates[index]);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    /** Sets the active network; registered callbacks hear of the change on the main looper. */
    public void network(String kind) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network previous = network;
        // "none" clears the active network; "wifi" gives Wi-Fi, and any other word gives a
        // cellular network.
        if (kind.equals("none")) {
            shadowOf(manager).setActiveNetworkInfo(null);
            network = null;
        } else {
            boolean wifi = kind.equals("wifi");
            int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            // Read after setActiveNetworkInfo so that the capabilities attach to the network now
            // active.
            network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(manager).setNetworkCapabilities(network, capabilities);
        }
        // Robolectric reports new capabilities to the callbacks itself; a lost network is reported here.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            // onLost fires only on a change from some network to none; changing from one network
            // to another produces no onLost here.
            if (network == null && previous != null) {
                callback.onLost(previous);
            }
        }
    }

    public void broadcast(String action, String slotJson) {
        // Explicit to the reminder receiver; its asynchronous work finishes during the settle that
        // follows.
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), BeltaDexReminderReceiver.class);
        if (slotJson != null) {
            intent.putExtra("slot", slotJson);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The device's speech engine answering its init, with the languages it has. */
    public void ttsInit(int status, String... languages) {
        // Languages are registered before onInit so that the availability checks the app makes
        // during init can see them.
        for (String language : languages) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(language));
        }
        TextToSpeech tts = activity.textToSpeech;
        spokenShown = 0;
        if (tts != null) {
            // With no TextToSpeech on the activity, only the languages are registered.
            shadowOf(tts).getOnInitListener().onInit(status);
        }
    }

    /** The user granting or denying notifications. */
    public static void permission(Application app, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /** The user answering the open notification permission request. */
    public void permission(boolean granted) {
        permission(RuntimeEnvironment.getApplication(), granted);
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED; the permission
        // state is set first so that checks made inside the callback agree with the result.
        activity.onRequestPermissionsResult(7414, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {granted ? 0 : -1});
    }

    /**
     * Prints, in order: replies, filtered logs, messages to Dart, spoken text, started activities,
     * new notifications and new alarms.
     */
    private void report() {
        for (String reply : replies) {
            System.out.println("< " + reply);
        }
        replies.clear();
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsShown, ShadowLog.getLogs().size())) {
            // Only tags from the app's own components are printed; other framework logs are
            // skipped.
            if (item.tag.startsWith("BeltaDex") || item.tag.equals("SampleArchive") || item.tag.equals("FlutterFragment")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        logsShown = ShadowLog.getLogs().size();
        if (activity.flutterFragment != null) {
            List<Map.Entry<String, ByteBuffer>> sent = messenger().sent;
            // Math.min keeps subList valid if the list is ever shorter than the printed count.
            for (Map.Entry<String, ByteBuffer> message : sent.subList(Math.min(sentShown, sent.size()), sent.size())) {
                MethodCall call = StandardCodec.INSTANCE.decodeMethodCall(message.getValue());
                System.out.println("to dart: " + message.getKey() + " " + call.method + " " + json(call.arguments));
            }
            sentShown = sent.size();
        }
        if (activity.textToSpeech != null) {
            List<String> spoken = shadowOf(activity.textToSpeech).getSpokenTextList();
            for (String text : spoken.subList(Math.min(spokenShown, spoken.size()), spoken.size())) {
                System.out.println("spoken: " + text);
            }
            spokenShown = spoken.size();
        }
        // getNextStartedActivity consumes the queue, so each started intent prints once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " data=" + started.getData() + " type=" + started.getType()
                    + " extras=" + extras(started));
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (shown.add(notification)) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shown.add(alarm)) {
                // The slot JSON comes from the alarm's PendingIntent; the time prints in the JVM's
                // default time zone.
                System.out.println("alarm: " + new java.util.Date(alarm.triggerAtTime) + " " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("slot"));
            }
        }
    }

    private static String extras(Intent intent) {
        List<String> extras = new ArrayList<>();
        if (intent.getExtras() != null) {
            // Keys are sorted so the output is stable, and array extras print their elements
            // rather than an identity hash.
            for (String key : new java.util.TreeSet<>(intent.getExtras().keySet())) {
                Object extra = intent.getExtras().get(key);
                extras.add(key + "=" + (extra instanceof Object[] ? Arrays.toString((Object[]) extra) : extra));
            }
        }
        // An intent with no extras prints "{}".
        return "{" + String.join(", ", extras) + "}";
    }

    /** JSON from the script as the Dart side's values: maps, lists, strings, numbers, booleans. */
    public static Object value(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((JSONObject) json).keys().forEachRemaining(key -> map.put(key, value(((JSONObject) json).opt(key))));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < ((JSONArray) json).length(); index++) {
                list.add(value(((JSONArray) json).opt(index)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, which is what the codec sends for a Dart null.
        return json == JSONObject.NULL ? null : json;
    }

    /** A reply value as JSON; bytes are shown by their count. */
    public static String json(Object value) {
        if (value instanceof byte[]) {
            // Byte arrays are shown only by their length, for example "<12 bytes>".
            return "\"<" + ((byte[]) value).length + " bytes>\"";
        }
        if (value instanceof Map) {
            List<String> entries = new ArrayList<>();
            ((Map<?, ?>) value).forEach((key, item) -> entries.add(JSONObject.quote(String.valueOf(key)) + ":" + json(item)));
            return "{" + String.join(",", entries) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            ((List<?>) value).forEach(item -> items.add(json(item)));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof String && ((String) value).length() > 300) {
            // A 500-character string prints as its first 60 characters followed by "...(500
            // chars)", and that result is quoted again by the recursive call.
            return json(((String) value).substring(0, 60) + "...(" + ((String) value).length() + " chars)");
        }
        // quote escapes "/" as "\/", which is undone for readability; non-strings such as null
        // print through String.valueOf.
        return value instanceof String ? JSONObject.quote((String) value).replace("\\/", "/") : String.valueOf(value);
    }
}
