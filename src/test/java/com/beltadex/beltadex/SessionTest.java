/*
 * Tests three jobs of the app's activity: the OAuth sign-in channel, what destroying the activity
 * does to requests still open, and the forwarding of activity callbacks to the Flutter fragment.
 * Each test drives the app through AppHost: answer returns a call's immediate reply as text, while
 * replies collects replies in the order they arrive. A sign-in is answered once with the stored
 * token, and a second request made while one is open is refused. On destroy, each open request
 * gets exactly one answer and every channel handler is removed.
 */
package com.beltadex.beltadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import io.flutter.embedding.android.FlutterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Jobs 16 and 17: the sign-in session and the engine's detach. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    static final String OAUTH = "com.beltadex.beltadex/oauth";
    /**
     * The account type matches the one given to addAccount in both tests, so the token lookup
     * finds the account "Belta".
     */
    static final Map<String, Object> REQUEST = Map.of("accountType", "com.beltadex", "scope", "profile");

    private final AppHost host = new AppHost();

    @Before
    public void start() {
        // JUnit runs this before each test, so every test starts from a host that has just been
        // launched.
        AppHost.restartProcess();
        host.launch();
    }

    @Test
    public void aSignInIsAnsweredOnceWithTheAccountsTokenAndOneAtATime() {
        // No account has been added yet, so the request fails at once with oauth_no_account
        // instead of staying open.
        assertEquals("! oauth_no_account: No account of this type is on the device.", host.answer(OAUTH, "requestToken", REQUEST));
        AppHost.addAccount(host.activity, "com.beltadex", "Belta", "token-1");
        host.call(OAUTH, "requestToken", REQUEST);
        // This second call arrives while the first is still open, so it is refused with
        // oauth_busy. That refusal comes at once, while the token reply only comes after settle,
        // which is why the busy reply is listed first.
        host.call(OAUTH, "requestToken", REQUEST);
        host.settle();
        assertEquals(List.of(OAUTH + " requestToken ! oauth_busy: A sign-in request is already open.",
                OAUTH + " requestToken = {\"account\":\"Belta\",\"token\":\"token-1\"}"), host.replies);
    }

    @Test
    public void theEngineDetachAnswersEveryOpenRequestOnceAndRemovesEveryHandler() {
        AppHost.handles(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, AppHost.DEVICE_APP);
        AppHost.addAccount(host.activity, "com.beltadex", "Belta", "token-1");
        // The activity is stopped before the seven calls are made, and the assertion below checks
        // that none of them has answered yet.
        host.controller.pause().stop();
        host.call("com.beltadex.beltadex/reminders_v14", "requestPermission", null);
        host.call("beltadex/speech_recognizer", "recognize", null);
        host.call("com.beltadex.beltadex/profile", "pickAvatar", null);
        host.call("com.beltadex.beltadex/tester_feedback", "pickImages", null);
        host.call("com.beltadex.beltadex/reading_file", "pickFile", null);
        host.call("com.beltadex.beltadex/native_tts", "speak", Map.of("text", "hello"));
        host.call(OAUTH, "requestToken", REQUEST);
        // Kept so that shutdown can still be checked on this same engine object after destroy.
        TextToSpeech engine = host.activity.textToSpeech;
        assertEquals(List.of(), host.replies);

        host.controller.destroy();
        host.settle();
        // This activity result arrives after destroy. The list below still holds exactly one entry
        // per call, so nothing is answered twice.
        host.activity.onActivityResult(7204, -1, new Intent().setData(Uri.parse("file:///late.png")));
        // The order here is not the order of the calls. Each kind of request also gets its own
        // ended value: false, an error, a cancelled status, null, or an empty list.
        assertEquals(List.of("com.beltadex.beltadex/native_tts speak = false",
                OAUTH + " requestToken ! oauth_cancelled: The sign-in request ended without a token.",
                "com.beltadex.beltadex/reminders_v14 requestPermission ! activity_disposed: Notification permission request was interrupted.",
                "beltadex/speech_recognizer recognize = {\"status\":\"cancelled\",\"transcript\":null}",
                "com.beltadex.beltadex/profile pickAvatar = null",
                "com.beltadex.beltadex/reading_file pickFile = null",
                "com.beltadex.beltadex/tester_feedback pickImages = []"), host.replies);
        assertEquals(Map.of(), host.messenger().handlers);
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void activityCallsTheAppDoesNotHandleReachTheFlutterFragment() {
        // Cleared so that only entries logged during this test are counted.
        ShadowLog.clear();
        host.activity.onActivityResult(9, -1, null);
        host.activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));
        host.activity.onTrimMemory(20);
        // Of these lifecycle steps, only userLeaving and resume add entries: onUserLeaveHint and
        // onPostResume.
        host.controller.pause().userLeaving().stop().restart().start().resume();
        List<String> forwarded = ShadowLog.getLogsForTag(FlutterFragment.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("onActivityResult 9 -1", "onRequestPermissionsResult 10", "onNewIntent https://example.com",
                "onTrimMemory 20", "onUserLeaveHint", "onPostResume"), forwarded);
    }
}
