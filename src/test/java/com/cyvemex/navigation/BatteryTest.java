/*
 * Tests that GetBatteryStatus reports the charging state, USB charging and percentage, and that
 * power and level changes reach the client as onBatteryStatusChanged events. Device.setBattery
 * changes the battery state the app sees.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import com.cyvemex.navigation.host.Device;
import com.cyvemex.navigation.host.NativeClient;

import org.junit.Test;

/** Job 8: the battery. */
public class BatteryTest extends ClientCase {
    @Test
    public void batteryStatusAndItsChanges() {
        // The launch state reports 80 with neither charging nor USB.
        assertEquals("IsCharging=false\nUsbCharge=false\nRemaining=80", client.call("Cmd=GetBatteryStatus"));

        int from = eventCount();
        // Plugging in adds Status=PowerConnected while IsCharging stays false; the other values
        // are unchanged.
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("Status=PowerConnected\nIsCharging=false\nUsbCharge=false\nRemaining=80",
                NativeClient.awaitEvent("onBatteryStatusChanged", from));

        from = eventCount();
        // Only the level moves, from 80 to 81, which is reported as LevelChanged.
        Device.setBattery(81, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Status=LevelChanged\nIsCharging=false\nUsbCharge=false\nRemaining=81",
                NativeClient.awaitEvent("onBatteryStatusChanged", from));
    }

    @Test
    public void percentageChargingAndUsb() {
        // 33 of 70 is 47.1%, reported truncated; a full battery still plugged in counts as charging.
        Device.setBattery(33, 70, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("IsCharging=true\nUsbCharge=true\nRemaining=47", client.call("Cmd=GetBatteryStatus"));
        Device.setBattery(70, 70, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // 70 of 70 gives 100; an AC plug counts as charging without UsbCharge.
        assertEquals("IsCharging=true\nUsbCharge=false\nRemaining=100", client.call("Cmd=GetBatteryStatus"));
    }
}
