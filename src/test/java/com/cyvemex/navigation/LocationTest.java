/*
 * Tests the client's location commands against Robolectric's shadow LocationManager, checking the
 * events the client fires back. Each test issues a command through client.call and marks
 * eventCount(). It then simulates a fix or a provider change and waits for the matching event
 * fired after that mark. gpsProvider covers start, provider status, opening the location settings
 * and stop. The status test moves the main looper's clock between satellite callbacks, and the
 * last test switches the GPS provider off and on.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.cyvemex.navigation.host.NativeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

/** Job 6: location, and the GPS status that rests on the age of the last fix. */
public class LocationTest extends ClientCase {
    /**
     * The shadow of the app's own LocationManager, through which tests inject fixes and provider
     * states and read the GPS status listeners the client registered.
     */
    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * A fixed fix with speed 10 m/s and time 1700000000000 ms, so the event shows speed=36.0 (10 ×
     * 3.6) and time=1700000000 (milliseconds divided by 1000).
     */
    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setTime(1700000000000L);
        return fix;
    }

    @Test
    public void gpsProvider() {
        assertEquals("Status=OK", client.call("Cmd=StartGpsProvider", "ServiceProvider=3"));
        // Only events fired after this mark count, so earlier events cannot satisfy awaitEvent.
        int from = eventCount();
        locations().simulateLocation(fix());
        // Speed in km/h, time in seconds; PMobile is installed, so the odometer comes along.
        assertEquals("longitude=4.89\nlatitude=52.37\nspeed=36.0\nbearing=90.0\ntime=1700000000\nodometer=",
                NativeClient.awaitEvent("onLocationChanged", from));

        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The two provider flags are joined with no separator between them.
        assertEquals("GpsProvider=trueNetworkProvider=true", client.call("Cmd=GetLocationServiceStatus"));

        // The command does not switch GPS on itself; it starts the system location settings screen
        // for a result, which the next assertion reads from the activity's shadow.
        assertEquals("Status=OK", client.call("Cmd=EnableGpsProvider"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(client.activity.get()).getNextStartedActivityForResult().intent.getAction());

        assertEquals("Status=OK", client.call("Cmd=StopGpsProvider"));
        from = eventCount();
        locations().simulateLocation(fix());
        // Pumps 200 ms with a condition that is never true, so a late onLocationChanged after
        // StopGpsProvider would show up in the empty-list check.
        NativeClient.pump(() -> false, 200);
        assertEquals(List.of(), eventValues("onLocationChanged", from));
    }

    @Test
    public void gpsStatusFollowsTheAgeOfTheLastFix() {
        client.call("Cmd=StartGpsProvider", "ServiceProvider=2");
        // Waits up to 10 s for the client to register its GpsStatus listener; get(0) would fail
        // before that.
        NativeClient.pump(() -> !locations().getGpsStatusListeners().isEmpty(), 10000);
        GpsStatus.Listener gpsStatus = locations().getGpsStatusListeners().get(0);
        int from = eventCount();

        locations().simulateLocation(fix());
        // Idling delivers the fix first, so the first status check sees a fresh fix.
        shadowOf(Looper.getMainLooper()).idle();
        gpsStatus.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        // Status follows the age of the last fix: fresh gives status=0, 5 s gives status=1, and 16
        // s (5 + 11) gives status=2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        gpsStatus.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        gpsStatus.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);

        assertEquals(List.of("status=0", "status=1", "status=2"), eventValues("onGpsStatusChanged", from));
    }

    @Test
    public void gpsSwitchedOffAndOn() {
        client.call("Cmd=StartGpsProvider", "ServiceProvider=2");
        int from = eventCount();
        // The network provider is never enabled in this test, so both flags read false once GPS is
        // off.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("GPS=false", NativeClient.awaitEvent("onLocationServiceStatusChanged", from));
        assertEquals("GpsProvider=falseNetworkProvider=false", client.call("Cmd=GetLocationServiceStatus"));

        from = eventCount();
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("GPS=true", NativeClient.awaitEvent("onLocationServiceStatusChanged", from));
    }
}
