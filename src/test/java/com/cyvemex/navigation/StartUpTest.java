/*
 * Tests the client's start-up and end, launched with a navigate request that has no user. When the
 * client is ready, the battery monitor reports the sticky battery state, and the request manager
 * takes the queued request and fires onError. Other tests check that log lines are dropped until
 * OnLoggerIsReady, and that after CleanUp and OnShutdown no further events are fired.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.cyvemex.navigation.host.Device;
import com.cyvemex.navigation.host.NativeClient;
import com.cyvemex.navigation.host.ShadowNavigationNexus;

import org.junit.Test;

/** Job 1: the client's start-up and end. */
public class StartUpTest extends ClientCase {
    /**
     * Replaces the launch intent, so the request arrives before the client is ready.
     */
    @Override
    protected Intent launchIntent() {
        // A WorkPlan request that comes with the launch, before the client is ready, without a user.
        return new Intent().putExtra("command", "navigate");
    }

    @Test
    public void clientReadyStartsTheMonitorsAndTheRequestManager() {
        // Device's battery is 80 of scale 100, discharging and unplugged, so Remaining=80 and both
        // charging flags are false; events are read from 0, the start.
        assertEquals("Status=LevelChanged\nIsCharging=false\nUsbCharge=false\nRemaining=80",
                eventValues("onBatteryStatusChanged", 0).get(0));
        // The request manager takes the request queued before the client was ready.
        assertEquals("Message=Missing user ID in login request, can not do login",
                NativeClient.awaitEvent("onError", 0));
    }

    @Test
    public void loggerIsReadyLetsTheLogThrough() {
        // The flag is reset first so that the line before OnLoggerIsReady is dropped.
        Logger.logger_is_ready = false;
        Logger.logTrace("test", "before the logger is ready");
        client.call("Cmd=OnLoggerIsReady");
        Logger.logTrace("test", "after the logger is ready");

        assertFalse(ShadowNavigationNexus.logs().contains("before the logger is ready"));
        assertTrue(ShadowNavigationNexus.logs().contains("after the logger is ready"));
    }

    @Test
    public void cleanUpAndShutdownEndTheClient() {
        assertEquals("Status=OK", client.call("Cmd=CleanUp"));
        assertNull(NavigationNexus.activity);
        assertEquals("Status=OK", client.call("Cmd=OnShutdown"));

        int from = eventCount();
        // After shutdown, neither a battery change nor fire_event adds an event within the 200 ms
        // pump.
        Device.setBattery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        NavigationNexus.fire_event("onAnything");
        NativeClient.pump(() -> false, 200);
        assertEquals(from, eventCount());

        assertEquals("Status=OK", client.call("Cmd=Shutdown"));
    }
}
