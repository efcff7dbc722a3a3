/*
 * Robolectric tests of the navigation activity launched through ClientCase: where its window sits,
 * which lifecycle and Back key events reach the native client, and how it handles a WorkPlan
 * broadcast and the global back-button broadcast. Each test records eventCount() before acting and
 * compares only the events raised after that index, so events from the launch are ignored.
 * Broadcast checks let delivery happen through NativeClient.pump or awaitEvent before asserting.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cyvemex.navigation.host.NativeClient;

import org.junit.Test;

import java.util.List;

/** Jobs 19 to 22: the activity's window, its life, its Back key, and the broadcasts it takes. */
public class ActivityTest extends ClientCase {
    /**
     * Both paddings are in dp; the window test converts them with the display density.
     */
    @Override
    protected Intent launchIntent() {
        // WorkPlan launches the app below its own bar and above its buttons.
        return super.launchIntent().putExtra("TopPadding", 50).putExtra("BottomPadding", 30);
    }

    @Test
    public void windowLeavesTheTopAndBottomPaddings() {
        DisplayMetrics metrics = app().getResources().getDisplayMetrics();
        WindowManager.LayoutParams window = client.activity.get().getWindow().getAttributes();
        assertEquals(Gravity.TOP, window.gravity);
        assertEquals((int) (50 * metrics.density), window.y);
        // The paddings are added before scaling: at density 1.5 the window starts at y 75 and is
        // 120 pixels shorter than the display.
        assertEquals(metrics.heightPixels - (int) (80 * metrics.density), window.height);
    }

    @Test
    public void lifecycleEvents() {
        int from = eventCount();
        // Restart is expected to surface as onRestart followed by onStart; onLowMemory is called
        // directly and must be forwarded as an event of its own.
        client.activity.pause().stop().restart().resume();
        client.activity.get().onLowMemory();
        assertEquals(List.of("onPause", "onStop", "onRestart", "onStart", "onResume", "onLowMemory"),
                eventNames(from));
    }

    @Test
    public void backKey() {
        int from = eventCount();
        client.activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        client.activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A down and an up of Back yield exactly one onBackBtnPressed, so the press is reported
        // once per pair, not once per key event.
        assertEquals(List.of("onBackBtnPressed"), eventNames(from));
    }

    @Test
    public void workPlanMessageForTheLoggedInUser() {
        // Logging in sets the current user, fleet1:driver1, which picks the broadcast extra the
        // activity reads.
        client.call("Cmd=OnLoginCompleted", "Fleet=fleet1", "Driver=driver1", "Password=secret");
        int from = eventCount();
        // The extra for another user is sent first and must not produce a WorkPlanMessage.
        app().sendBroadcast(new Intent("com.cyvemex.workplan.ACTION_BROADCAST")
                .putExtra("CyvemexWorkPlan_fleet2:driver2_broadcast", "Not for this user"));
        app().sendBroadcast(new Intent("com.cyvemex.workplan.ACTION_BROADCAST")
                .putExtra("CyvemexWorkPlan_fleet1:driver1_broadcast", "Stop 3 added"));
        // The condition never holds, so this pumps for the full 200 to let both broadcasts arrive.
        NativeClient.pump(() -> false, 200);
        assertEquals(List.of("user=fleet1:driver1;Stop 3 added"), eventValues("WorkPlanMessage", from));
    }

    @Test
    public void globalBackButtonOnlyInTheForeground() {
        // An explicit broadcast to the receiver class, sent unchanged in both halves of the test.
        Intent backButton = new Intent().setComponent(new ComponentName(app(), GlobalBackButtonBroadcastReceiver.class));
        int from = eventCount();
        app().sendBroadcast(backButton);
        NativeClient.awaitEvent("onBackBtnPressed", from);

        // The shadow ActivityManager now reports the app's own process as background, which is
        // what the receiver checks.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        from = eventCount();
        app().sendBroadcast(backButton);
        // Pumps the full 500 with no event expected, since the app is no longer in the foreground.
        NativeClient.pump(() -> false, 500);
        assertEquals(List.of(), eventNames(from));
    }
}
