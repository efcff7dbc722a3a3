/*
 * Robolectric tests that send Cmd= commands through client.call and compare the newline-separated
 * key=value replies with what the shadowed Android services report. Many tests first change a
 * service through its Robolectric shadow, then check the reply or the static state left on
 * NavigationActivity and NavigationNexus. The last test reads Config directly after overriding
 * values through ShadowNavigationNexus.setConfig.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.cyvemex.navigation.host.Device;
import com.cyvemex.navigation.host.NativeClient;
import com.cyvemex.navigation.host.ShadowNavigationNexus;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

/** Jobs 2, 3, 4, 7, 9 to 13: the client's commands, and the rules they rest on. */
public class CommandsTest extends ClientCase {
    @Test
    public void deviceFacts() {
        String info = client.call("Cmd=GetDeviceInfo");
        // Reply lines come in a fixed order; the serial number's value is not checked, only its
        // position.
        assertTrue(info, info.startsWith("model=" + Build.MODEL + "\nserialnum="));
        assertTrue(info, info.contains("\nos_version=" + Build.VERSION.RELEASE + "\nbrand=" + Build.BRAND
                + "\nPhoneDeviceId="));
        assertTrue(client.call("Cmd=GetMemoInfo").matches(
                "AvailMem=\\d+\nTotalMem=\\d+\nLowMemoryThreshold=\\d+\nIsLowMemory=(true|false)"));
        DisplayMetrics metrics = app().getResources().getDisplayMetrics();
        // Only the first two lines of the display reply are compared.
        assertTrue(client.call("Cmd=GetDisplayMetrics").startsWith("density=" + metrics.density
                + "\ndensityDpi=" + metrics.densityDpi + "\n"));
        assertEquals("Version=1.0.0", client.call("Cmd=GetAppInfo"));

        assertEquals("Status=1", client.call("Cmd=GetSettingShowPassword"));
        Settings.System.putInt(app().getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 0);
        // The reply follows the system setting after it changes, so the setting is read on each
        // call.
        assertEquals("Status=0", client.call("Cmd=GetSettingShowPassword"));
    }

    @Test
    public void storage() {
        assertTrue(client.call("Cmd=GetStorages").startsWith(app().getExternalFilesDir(null).getAbsolutePath()));
        // The app data path is relative, with no leading slash.
        assertEquals("Android/data/com.cyvemex.navigation/files", client.call("Cmd=GetAppDataPath"));
        assertNotNull(client.call("Cmd=GetExtSdCard"));
        File dir = app().getFilesDir();
        // TotalSpace must match exactly; free and usable space only need to be numbers, since they
        // can change between calls.
        assertTrue(client.call("Cmd=GetDiskInfo", "Path=" + dir).matches(
                "TotalSpace=" + dir.getTotalSpace() + "\nFreeSpace=\\d+\nUsableSpace=\\d+"));
        assertEquals("Exist=true", client.call("Cmd=GetAssetInfo", "FileName=" + ShadowNavigationNexus.SETTINGS_FILE));
    }

    @Test
    public void assetInfoOfAFileThatIsNotThere() {
        assertEquals("Exist=false", client.call("Cmd=GetAssetInfo", "FileName=nothing.ini"));
        // With no FileName argument the reply is an error, not Exist=false.
        assertEquals("Error=Missing file name", client.call("Cmd=GetAssetInfo"));
    }

    @Test
    public void volume() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Music volume 3 set just above must be reported, followed by the stream's maximum.
        assertTrue(client.call("Cmd=GetStreamVolume").startsWith("volume_music=3\nmax_volume_music=" + max + "\n"));
        // In the GetStreamMaxVolume reply the volume_music key carries the maximum, not the
        // current volume.
        assertTrue(client.call("Cmd=GetStreamMaxVolume").startsWith("volume_music=" + max + "\nvolume_ring="));
    }

    @Test
    public void powerSaver() {
        assertEquals("Status=OK", client.call("Cmd=DisablePowerSaver"));
        // DisablePowerSaver acquires a wake lock and EnablePowerSaver releases it, so the order of
        // these calls matters.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Status=OK", client.call("Cmd=EnablePowerSaver"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void network() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // TYPE_MOBILE is reported as mobile.
        assertEquals("Connected=true\nConnectionType=mobile", client.call("Cmd=GetNetworkStatus"));

        int from = eventCount();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow alone raises nothing; the connectivity broadcast triggers
        // OnNetworkStatusChanged.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("Connected=true\nConnectionType=wifi", NativeClient.awaitEvent("OnNetworkStatusChanged", from));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the reply has no ConnectionType line.
        assertEquals("Connected=false", client.call("Cmd=GetNetworkStatus"));
    }

    @Test
    public void window() {
        assertEquals("Status=OK", client.call("Cmd=MoveToBackground"));
        assertTrue(shadowOf(client.activity.get()).isTaskMovedToBack());

        client.call("Cmd=BringToForeground");
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName(app(), NavigationActivity.class), started.getComponent());
        // Only these two flags are compared, so other flags on the intent are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

        client.call("Cmd=OnLeaveTopScreen");
        // isTopScreen is static state on NavigationActivity, toggled directly by these two
        // commands.
        assertFalse(NavigationActivity.isTopScreen);
        client.call("Cmd=OnEnterTopScreen");
        assertTrue(NavigationActivity.isTopScreen);
    }

    @Test
    public void otherApps() {
        assertEquals("Status=OK", client.call("Cmd=LaunchWebApp", "url=https://example.com/jobs"));
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/jobs"), web.getData());

        assertEquals("Status=OK", client.call("Cmd=LaunchWorkPlan"));
        // The launch goes to the WorkPlan package installed by Device.
        assertEquals(Device.WORKPLAN, shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Status=Installed", client.call("Cmd=IsWorkPlanInstalled"));
        // PMobile is installed by default as well.
        assertEquals("Status=Installed", client.call("Cmd=IsPMobileInstalled"));
    }

    @Test
    public void otherAppsThatAreNotThere() {
        // A missing url argument and one that cannot be used give different error messages.
        assertEquals("Status=NotOK\nErrorMessage=Missing URL", client.call("Cmd=LaunchWebApp"));
        assertEquals("Status=NotOK\nErrorMessage=Invalid URL", client.call("Cmd=LaunchWebApp", "url=not a url"));

        Device.uninstall(Device.WORKPLAN);
        assertEquals("Status=NotInstalled", client.call("Cmd=IsWorkPlanInstalled"));
        // Once WorkPlan is uninstalled, LaunchWorkPlan answers NotInstalled instead of starting
        // anything.
        assertEquals("Status=NotInstalled", client.call("Cmd=LaunchWorkPlan"));
    }

    @Test
    public void session() {
        // A new intent with command login sets the user that GetUser returns.
        client.activity.newIntent(new Intent().putExtra("command", "login").putExtra("user", "fleet1:driver1")
                .putExtra("tdetoken", "token"));
        assertEquals("fleet1:driver1", client.call("Cmd=GetUser"));

        client.call("Cmd=OnLoginCompleted", "Fleet=fleet1", "Driver=driver1", "Password=secret");
        // The login is kept on NavigationNexus with fleet, driver and password; logout clears it.
        assertTrue(NavigationNexus.hasLoggedIn("fleet1", "driver1", "secret"));
        client.call("Cmd=OnLogoutCompleted");
        assertFalse(NavigationNexus.hasLoggedIn());

        // The port arrives as text and is stored as an int.
        client.call("Cmd=SetDaemonParams", "DaemonIP=127.0.0.1", "DaemonPort=45000");
        assertEquals("127.0.0.1", NavigationNexus.daemon_ip);
        assertEquals(45000, NavigationNexus.daemon_port);

        client.call("Cmd=SetDataStatus", "Status=OK");
        assertTrue(NavigationNexus.isDataInstalled());
        // Any status other than OK marks the data as not installed.
        client.call("Cmd=SetDataStatus", "Status=Missing");
        assertFalse(NavigationNexus.isDataInstalled());
    }

    @Test
    public void missingOrUnknownCommand() {
        // A line with no Cmd key answers NotOk with a lowercase k, unlike NotOK for an unknown
        // command.
        assertEquals("Status=NotOk\nError=Invalid Command", client.call("Sentence=Turn left"));
        assertEquals("Status=NotOK\nError=Unknown command", client.call("Cmd=Nonsense"));
    }

    @Test
    public void configTypedReads() {
        // The network time_out setting starts at 30.
        assertEquals(30, Config.getInt("network", "time_out"));
        ShadowNavigationNexus.setConfig("test", "ratio", "2.5");
        assertEquals(2.5, Config.getDouble("test", "ratio"), 0);
        // 1, true and TRUE read as true; yes reads as false.
        for (String yes : new String[] {"1", "true", "TRUE"}) {
            ShadowNavigationNexus.setConfig("test", "flag", yes);
            assertTrue(yes, Config.getBoolean("test", "flag"));
        }
        ShadowNavigationNexus.setConfig("test", "flag", "yes");
        assertFalse(Config.getBoolean("test", "flag"));
        // A setting with no value reads as an empty string, and getInt on it throws
        // NumberFormatException.
        assertEquals("", Config.getString("user", "fleet"));
        try {
            Config.getInt("user", "fleet");
            fail("an empty setting is not a number");
        } catch (NumberFormatException expected) {
        }
    }
}
