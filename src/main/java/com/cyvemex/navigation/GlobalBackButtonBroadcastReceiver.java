/*
 * Turns a broadcast into a Back key press. When one arrives and a process named after this app's
 * package is in the foreground, a separate thread injects a Back key down and up through
 * Instrumentation. Otherwise the broadcast is ignored.
 */
package com.cyvemex.navigation;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.List;

public class GlobalBackButtonBroadcastReceiver extends BroadcastReceiver {

    private static String LOG_NS = "BackButtonMsgReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.logTrace(LOG_NS, "onReceive back button click message");

        if (isAppOnForeground(context)){

        	Logger.logTrace(LOG_NS, "Is in foreground");

            // The injection is synchronous and runs on a new thread, so onReceive, which runs on
            // the main thread, is not blocked by it.
            triggerBackButton();
        }
    }

    private void triggerBackButton() {
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {

                Logger.logTrace(LOG_NS, "Send KeyEvent.KEYCODE_BACK event");

                Instrumentation inst = new Instrumentation();
                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
            } catch (Exception e) {
                // The thread is detached, so failures are only printed and never reach the
                // receiver.
                e.printStackTrace();
            }
          }
        }).start();
    }

    // True if a foreground process carries this app's package name
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        String packageName = context.getPackageName();

        Logger.logTrace(LOG_NS, "packageName:" + packageName);

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Compares the process name with the package name, so only the app's default process
            // counts; processes named with a ":suffix" do not match.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
