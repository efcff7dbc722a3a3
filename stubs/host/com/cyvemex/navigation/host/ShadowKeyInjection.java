/*
 * Stand-in for the phone's input system: a key that the app injects through Instrumentation
 * reaches the focused window, here the resumed activity, on the main thread as on a device.
 */
package com.cyvemex.navigation.host;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(Instrumentation.class)
public class ShadowKeyInjection extends ShadowInstrumentation {
    @Implementation
    protected void sendKeySync(KeyEvent event) {
        new Handler(Looper.getMainLooper()).post(() -> ShadowUiAutomation.injectInputEvent(event));
    }
}
