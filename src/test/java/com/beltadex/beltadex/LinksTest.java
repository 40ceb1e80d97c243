/*
 * Drives the app's deep link, share, update, network class and connectivity channels through an
 * AppHost. Its answer call returns a reply string: "= value" on success and "! code: message" on
 * error. Each test starts from a restarted process and launches the activity. It then checks both
 * the replies and the intents the activity started. Messages the app pushes towards Dart are read
 * back with sentToDart, which keeps a cursor so each call sees only the messages sent since the
 * previous call.
 */
package com.beltadex.beltadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import messaging.MethodCall;
import messaging.StandardCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 7, 10, 11, 13 and 15: share, network class, app update, deep links and connectivity. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * CONNECTIVITY also prefixes the pushed messages expected from sentToDart, since each rendered
     * message starts with its channel name.
     */
    static final String LINKS = "com.beltadex.beltadex/deep_link";
    static final String UPDATE = "com.beltadex.beltadex/app_update";
    static final String CONNECTIVITY = "com.beltadex.beltadex/connectivity";

    private final AppHost host = new AppHost();

    @Before
    public void newProcess() {
        // Runs before each test, so every test begins from a restarted app process with its own
        // fresh AppHost.
        AppHost.restartProcess();
    }

    @Test
    public void beltadexLinksReachDartOnceAndHandoffsOpenInTheirPackage() {
        host.launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse("beltadex://deck/1"));
        host.launch();
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("BELTADEX://deck/2")));
        // The launch intent held deck/1, but deck/2 arrived by newIntent before Dart first asked,
        // and the answer is deck/2. The latest link wins, and the upper-case scheme BELTADEX is
        // still accepted.
        assertEquals("= \"BELTADEX://deck/2\"", host.answer(LINKS, "getInitialLink", null));
        // A second read gives null, so the initial link is handed out only once.
        assertEquals("= null", host.answer(LINKS, "getInitialLink", null));
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/deck")));
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beltadex://deck/3")));
        // The https link is ignored, and the only message pushed to Dart is onLink for deck/3.
        // Links that were waiting for getInitialLink were not pushed as well.
        assertEquals(List.of("com.beltadex.beltadex/deep_link onLink \"beltadex://deck/3\""), sentToDart());

        // With an app handling VIEW the handoff can start, and the started intent must be pinned
        // to that package with the given URI.
        AppHost.handles(Intent.ACTION_VIEW, AppHost.DEVICE_APP);
        assertEquals("= null", host.answer(LINKS, "launchHandoffCallback", Map.of("packageName", AppHost.DEVICE_APP, "uri", "https://example.com/cb")));
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(AppHost.DEVICE_APP, opened.getPackage());
        assertEquals("https://example.com/cb", opened.getDataString());
        // A URI without a scheme such as "cb" is refused, and so is a call with no packageName.
        assertEquals("! invalid_handoff_callback: The callback URI is invalid.", host.answer(LINKS, "launchHandoffCallback", Map.of("packageName", AppHost.DEVICE_APP, "uri", "cb")));
        assertEquals("! invalid_handoff_callback: The fixed callback target is missing.", host.answer(LINKS, "launchHandoffCallback", Map.of("uri", "https://example.com/cb")));
    }

    @Test
    public void shareTextOpensTheChooserForTextUpTo4000Characters() {
        host.launch();
        AppHost.handles(Intent.ACTION_CHOOSER, AppHost.DEVICE_APP);
        // " Bricks " is trimmed to "Bricks" before it becomes EXTRA_TEXT of the intent wrapped in
        // the chooser.
        assertEquals("= true", host.answer("beltadex/system_share", "shareText", Map.of("text", " Bricks ", "title", "Share")));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("Bricks", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // 4001 characters is one past the 4000 limit, and a single space is empty once trimmed;
        // both give INVALID_SHARE_TEXT.
        assertEquals("! INVALID_SHARE_TEXT: Share text is invalid", host.answer("beltadex/system_share", "shareText", Map.of("text", "x".repeat(4001))));
        assertEquals("! INVALID_SHARE_TEXT: Share text is invalid", host.answer("beltadex/system_share", "shareText", Map.of("text", " ")));
    }

    @Test
    public void updatesOpenOnlyHttpsPagesAndApksOfTheUpdateCache() throws Exception {
        host.launch();
        // Before any app handles VIEW the page cannot open, and the answer is noBrowser rather
        // than an error.
        assertEquals("= \"noBrowser\"", host.answer(UPDATE, "openDownloadPage", Map.of("url", "https://example.com/app.apk")));
        AppHost.handles(Intent.ACTION_VIEW, AppHost.DEVICE_APP);
        assertEquals("= \"opened\"", host.answer(UPDATE, "openDownloadPage", Map.of("url", "https://example.com/app.apk")));
        assertEquals("= \"invalidUrl\"", host.answer(UPDATE, "openDownloadPage", Map.of("url", "http://example.com/app.apk")));
        assertEquals("= \"invalidUrl\"", host.answer(UPDATE, "openDownloadPage", Map.of("url", "https:///app.apk")));
        // Drops the intents started so far, so the next read returns the subscriptions page.
        shadowOf(host.activity).clearNextStartedActivities();
        assertEquals("= null", host.answer(UPDATE, "openSubscriptions", null));
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.beltadex.beltadex.beta",
                shadowOf(host.activity).getNextStartedActivity().getDataString());

        File apk = new File(host.activity.getCacheDir(), "beltadex_updates/app.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1});
        // Until the package manager allows install requests, the answer is permissionRequired and
        // the unknown-sources settings screen is opened instead.
        assertEquals("= \"permissionRequired\"", host.answer(UPDATE, "launchInstaller", Map.of("path", apk.getPath())));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(host.activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        AppHost.handles(Intent.ACTION_INSTALL_PACKAGE, AppHost.DEVICE_APP);
        assertEquals("= \"opened\"", host.answer(UPDATE, "launchInstaller", Map.of("path", apk.getPath())));
        Intent installer = shadowOf(host.activity).getNextStartedActivity();
        // The APK is handed over as a content URI of the .updates authority, keeping its path
        // under the cache. It carries a read grant so the installer can open it.
        assertEquals("content://com.beltadex.beltadex.beta.updates/beltadex_updates/app.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // beltadex_updates2 starts with the same text as the real update folder, so this checks
        // that containment is judged by directory and not by string prefix.
        File sibling = new File(host.activity.getCacheDir(), "beltadex_updates2/app.apk");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), new byte[] {1});
        assertEquals("! untrusted_path: Only verified APKs inside the BeltaDex update cache may be installed.", host.answer(UPDATE, "launchInstaller", Map.of("path", sibling.getPath())));
        assertEquals("! invalid_path: The verified APK path is missing.", host.answer(UPDATE, "launchInstaller", Map.of("path", " ")));
    }

    @Test
    public void theNetworkClassAndConnectivityFollowTheActiveNetwork() {
        // The network kind is set before launch, so the first getNetworkClass already sees wifi.
        host.network("wifi");
        host.launch();
        assertEquals("= \"wifi\"", host.answer("com.beltadex.beltadex/network_class", "getNetworkClass", null));
        assertEquals("= true", host.answer(CONNECTIVITY, "isConnected", null));
        assertEquals("= null", host.answer(CONNECTIVITY, "startListening", null));

        host.network("none");
        // After settle the listener has seen the loss: one "changed false" message goes to Dart,
        // and the class falls back to unknown.
        host.settle();
        assertEquals(List.of(CONNECTIVITY + " changed false"), sentToDart());
        assertEquals("= \"unknown\"", host.answer("com.beltadex.beltadex/network_class", "getNetworkClass", null));
        host.network("cellular");
        host.settle();
        // contains rather than equals, so other messages in the same batch do not fail the check.
        assertTrue(sentToDart().contains(CONNECTIVITY + " changed true"));
        assertEquals("= \"cellular\"", host.answer("com.beltadex.beltadex/network_class", "getNetworkClass", null));

        assertEquals("= null", host.answer(CONNECTIVITY, "stopListening", null));
        host.network("none");
        host.settle();
        // After stopListening a change pushes nothing, while isConnected still reports the current
        // state.
        assertEquals(List.of(), sentToDart());
        assertEquals("= false", host.answer(CONNECTIVITY, "isConnected", null));
    }

    /**
     * Only its size is used: it counts the messages already returned, so its null entries serve as
     * a cursor into messenger().sent.
     */
    private final List<String> seen = new ArrayList<>();

    /** What the app sent towards Dart since the last look. */
    private List<String> sentToDart() {
        List<String> sent = new ArrayList<>();
        List<Map.Entry<String, ByteBuffer>> all = host.messenger().sent;
        // Reads from the cursor to the end and decodes each buffer into a method call. Each is
        // rendered as "channel method json-args".
        for (Map.Entry<String, ByteBuffer> message : all.subList(seen.size(), all.size())) {
            MethodCall call = StandardCodec.INSTANCE.decodeMethodCall(message.getValue());
            sent.add(message.getKey() + " " + call.method + " " + AppHost.json(call.arguments));
            seen.add(null);
        }
        return sent;
    }
}
