/*
 * Stand-in for Android's rule on implicit service intents: ContextImpl refuses them only to apps
 * that target SDK 21 or above. Robolectric refuses them whatever the app's target; the app targets
 * 19, so on a device its ICAP SDK binds PMobile's bridge by its action.
 */
package com.cyvemex.navigation.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceIntentRule extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null
                && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalArgumentException("Service Intent must be explicit: " + service);
        }
    }
}
