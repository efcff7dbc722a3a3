/*
 * Stand-in for the phone's text-to-speech engine: once a TextToSpeech is built, the engine binds
 * (here in about 0.1 s) and answers onInit(SUCCESS) on the main looper, as a bound engine does.
 * Robolectric's own shadow records what is spoken and reports each utterance done, but never
 * calls onInit.
 */
package com.cyvemex.navigation.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@Implements(TextToSpeech.class)
public class ShadowTtsEngine extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
            String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        // An engine's voices have a country: English alone then answers LANG_AVAILABLE, as on a phone.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }, "tts-engine").start();
    }
}
