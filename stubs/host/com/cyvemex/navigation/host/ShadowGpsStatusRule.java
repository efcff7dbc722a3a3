/*
 * Stand-in for Android's rule on the deprecated GpsStatus API: LocationManager refuses it only to
 * apps that target an SDK above 30 (R). Robolectric refuses it to every app from SDK 31; the app
 * targets 19, so on a device its GPS status listener is taken.
 */
package com.cyvemex.navigation.host;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@Implements(LocationManager.class)
public class ShadowGpsStatusRule extends ShadowLocationManager {
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        checkTarget();
        synchronized (listeners()) {
            listeners().add(listener);
        }
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        checkTarget();
        synchronized (listeners()) {
            listeners().remove(listener);
        }
    }

    private Set<GpsStatus.Listener> listeners() {
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }

    private static void checkTarget() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
    }
}
