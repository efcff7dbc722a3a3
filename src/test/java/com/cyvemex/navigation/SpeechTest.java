/*
 * Tests speech through client commands and through SpeechProvider directly, reading Robolectric's
 * shadow TextToSpeech. The first test starts, speaks, hushes and stops, each answering Status=OK.
 * The second shows that a sentence given before the engine is ready is spoken once it is, and that
 * init then returns at once.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.cyvemex.navigation.host.NativeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 5: speech. */
public class SpeechTest extends ClientCase {
    @Test
    public void startSpeakHushAndStop() {
        assertEquals("Status=OK", client.call("Cmd=StartSpeechProvider"));
        // The provider's engine is the last TextToSpeech created, so it is fetched right after
        // StartSpeechProvider.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        int from = eventCount();
        assertEquals("Status=OK", client.call("Cmd=Speak", "Sentence=Turn left"));
        assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
        NativeClient.awaitEvent("onSpeakCompleted", from);

        // Hush stops the engine, and StopSpeechProvider shuts it down.
        assertEquals("Status=OK", client.call("Cmd=Hush"));
        assertTrue(shadowOf(tts).isStopped());
        assertEquals("Status=OK", client.call("Cmd=StopSpeechProvider"));
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void sentenceSpokenBeforeTheEngineIsReadyIsSpokenOnceItIs() {
        SpeechProvider speech = new SpeechProvider(NavigationNexus.context);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        speech.speak("Turn right");
        // Nothing is spoken yet, because the engine has not reported ready.
        assertNull(shadowOf(tts).getLastSpokenText());

        NativeClient.pump(() -> shadowOf(tts).getLastSpokenText() != null, 5000);
        assertEquals("Turn right", shadowOf(tts).getLastSpokenText());

        // init after the engine has answered returns at once.
        Thread init = new Thread(speech::init);
        init.start();
        NativeClient.pump(() -> !init.isAlive(), 5000);
        assertFalse(init.isAlive());
    }
}
