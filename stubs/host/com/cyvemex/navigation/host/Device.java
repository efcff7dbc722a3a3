/*
 * Stand-in for the phone the app runs on, set up alike by the start and by the tests: the
 * manifest's permissions granted, the sticky battery broadcast every device holds, and the PMobile
 * and WorkPlan apps installed as launchable packages, PMobile with its ICAP bridge bound by its
 * action. Its text-to-speech engine, key injection, and Android's rules on GpsStatus and on
 * implicit service intents are shadows of their own.
 */
package com.cyvemex.navigation.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class Device {
    public static final String PMOBILE = "PMobile.Android";
    public static final String WORKPLAN = "com.cyvemex.workplan";

    private static IcapBridge pmobile;

    private Device() {
    }

    /** PMobile's ICAP bridge on this phone. */
    public static IcapBridge pmobile() {
        return pmobile;
    }

    public static void setUp() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(self.requestedPermissions);

        setBattery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);

        install(PMOBILE);
        install(WORKPLAN);

        pmobile = new IcapBridge();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(IcapBridge.ACTION),
                IcapBridge.SERVICE, pmobile.binder());
    }

    /** The battery's state, as the system broadcasts it (sticky) whenever it changes. */
    public static void setBattery(int level, int scale, int status, int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** The app is removed from the phone. */
    public static void uninstall(String packageName) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.clearIntentFilterForActivity(launcher(packageName));
        packages.removePackage(packageName);
    }

    private static ComponentName launcher(String packageName) {
        return new ComponentName(packageName, packageName.equals(WORKPLAN) ? WORKPLAN + ".WorkplanActivity"
                : packageName + ".MainActivity");
    }

    private static void install(String packageName) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = launcher(packageName);
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }
}
