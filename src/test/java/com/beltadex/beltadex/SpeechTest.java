/*
 * Tests the text-to-speech channel and the speech recognizer channel. Speak requests made before
 * the engine finishes initialising stay pending on one shared engine. They are answered in order
 * once ttsInit completes. A failed engine answers false, and the next speak builds a new one. The
 * recognizer is available only when some device app handles the recognize intent. It serves one
 * request at a time and answers with the first non-blank transcript, or cancelled.
 */
package com.beltadex.beltadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs 6 and 8: speech recognition and text to speech. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    static final String TTS = "com.beltadex.beltadex/native_tts";
    static final String RECOGNIZER = "beltadex/speech_recognizer";

    private final AppHost host = new AppHost();

    @Before
    public void start() {
        AppHost.restartProcess();
        host.launch();
    }

    @Test
    public void speechAskedBeforeTheEngineIsReadyIsSpokenInOrderOnce() {
        // Text made only of whitespace counts as empty and is rejected with invalid_text.
        assertEquals("! invalid_text: Text to speak must not be empty.", host.answer(TTS, "speak", Map.of("text", " ", "languageCode", "en")));
        // The engine has not finished initialising, so no reply comes yet; it arrives in replies
        // after ttsInit.
        assertEquals("(pending)", host.answer(TTS, "speak", Map.of("text", "hello", "languageCode", "ja", "queueMode", "add")));
        TextToSpeech engine = host.activity.textToSpeech;
        assertEquals("(pending)", host.answer(TTS, "speak", Map.of("text", "world", "languageCode", "en")));
        // A second speak made while initialisation is pending reuses the same engine rather than
        // starting another.
        assertEquals(engine, host.activity.textToSpeech);

        host.ttsInit(TextToSpeech.SUCCESS, "ja", "en-US");
        // substring(22) cuts the prefix "com.beltadex.beltadex/", which is 22 characters long,
        // leaving "native_tts speak = true".
        assertEquals(List.of("native_tts speak = true", "native_tts speak = true"), List.of(host.replies.remove(0).substring(22), host.replies.remove(0).substring(22)));
        // Each queued text is spoken once, in the order it was asked.
        assertEquals(List.of("hello", "world"), shadowOf(engine).getSpokenTextList());
        assertEquals("= {\"protocolVersion\":1,\"platform\":\"android\",\"implementation\":\"android.speech.tts.TextToSpeech\","
                + "\"features\":[\"speak\",\"stop\",\"queueFlush\",\"queueAdd\"]}", host.answer(TTS, "getCapabilities", null));
    }

    @Test
    public void aLanguageTheEngineLacksFallsBackAsTheCodeSays() {
        host.answer(TTS, "speak", Map.of("text", "start", "languageCode", "en-US"));
        host.ttsInit(TextToSpeech.SUCCESS, "ja", "en-US");
        // "jp" is expected to end up as Locale.JAPANESE, and the speak succeeds.
        assertEquals("= true", host.answer(TTS, "speak", Map.of("text", "konnichiwa", "languageCode", "jp")));
        assertEquals(Locale.JAPANESE, shadowOf(host.activity.textToSpeech).getCurrentLanguage());
        assertEquals("= true", host.answer(TTS, "speak", Map.of("text", "cheers", "languageCode", "en-GB")));
        // The engine was given en-US, so en-GB falls back to a locale whose language is "en".
        assertEquals("en", shadowOf(host.activity.textToSpeech).getCurrentLanguage().getLanguage());
        // French has no fallback among the engine's languages, so the answer is false.
        assertEquals("= false", host.answer(TTS, "speak", Map.of("text", "bonjour", "languageCode", "fr-FR")));
    }

    @Test
    public void anEngineThatFailsAnswersFalseAndALaterSpeakStartsAnother() {
        host.answer(TTS, "speak", Map.of("text", "hello", "languageCode", "en"));
        TextToSpeech failed = host.activity.textToSpeech;
        // The failed initialisation answers the pending speak false and clears the activity's
        // engine.
        host.ttsInit(TextToSpeech.ERROR);
        // TTS is 32 characters long, and the added 7 skips " speak ", leaving "= false".
        assertEquals("= false", host.replies.remove(0).substring(TTS.length() + 7));
        assertNull(host.activity.textToSpeech);

        host.answer(TTS, "speak", Map.of("text", "again", "languageCode", "en"));
        assertNotSame(failed, host.activity.textToSpeech);
        host.call(TTS, "stop", null);
        // The "again" request was still pending when stop was called. It is answered false before
        // stop's own true.
        assertEquals(List.of(TTS + " speak = false", TTS + " stop = true"), host.replies);
    }

    @Test
    public void recognitionAnswersTheFirstTranscriptOrCancelled() {
        // No app handles ACTION_RECOGNIZE_SPEECH yet, so availability is false and recognize
        // answers unavailable without starting anything.
        assertEquals("= false", host.answer(RECOGNIZER, "availability", null));
        assertEquals("= {\"status\":\"unavailable\",\"transcript\":null}", host.answer(RECOGNIZER, "recognize", null));

        AppHost.handles(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, AppHost.DEVICE_APP);
        assertEquals("= true", host.answer(RECOGNIZER, "availability", null));
        assertEquals("(pending)", host.answer(RECOGNIZER, "recognize", Map.of("prompt", "Say it")));
        // The prompt argument is passed on as EXTRA_PROMPT.
        Intent started = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("Say it", started.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // The first request is still open, so this one is refused with recognizer_busy.
        assertEquals("! recognizer_busy: A speech recognition request is already in progress.", host.answer(RECOGNIZER, "recognize", null));
        // Result code -1 is RESULT_OK. The blank first result is skipped, and the first non-blank
        // one, "hello there", becomes the transcript.
        host.activity.onActivityResult(7431, -1, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(" ", "hello there"))));
        // The length plus 1 drops the channel name and the following space.
        assertEquals("recognize = {\"status\":\"ok\",\"transcript\":\"hello there\"}", host.replies.remove(0).substring(RECOGNIZER.length() + 1));

        host.answer(RECOGNIZER, "recognize", null);
        // Result code 0 is RESULT_CANCELED, with no data, so the request is answered cancelled
        // with a null transcript.
        host.activity.onActivityResult(7431, 0, null);
        assertEquals("recognize = {\"status\":\"cancelled\",\"transcript\":null}", host.replies.remove(0).substring(RECOGNIZER.length() + 1));
    }
}
