/*
 * A Qt activity that publishes its context and itself to NavigationNexus and Util, then fits the
 * window between top and bottom paddings taken from the launching intent, and redoes this when the
 * orientation changes. Lifecycle callbacks, low memory, back-key releases and every incoming
 * intent are passed on to NavigationNexus.fire_event. Releasing back on the top screen and the
 * user leaving the app both call ICapNexus.onAppHidden.
 */
package com.cyvemex.navigation;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.qtproject.qt5.android.bindings.QtActivity;

public class NavigationActivity extends QtActivity {
    /**
     * These are intent extra names; their int values act as density-independent units, because
     * they are multiplied by the display density before use.
     */
    private static final String KeyTopPadding = "TopPadding";
    private static final String KeyBottomPadding = "BottomPadding";
    private static String LOG_NS = "nexus";
    /**
     * Starts at -1 and is set from the current configuration in onCreate; onConfigurationChanged
     * compares against it so the window is only recomputed on a real orientation change.
     */
    private int orientation = -1;
    /**
     * Read by onKeyUp: while true, releasing back also reports the app as hidden. Starts true.
     */
    public static boolean isTopScreen = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logTrace(LOG_NS, "NavigationActivity::onCreate");
        // These are set before super.onCreate, so they are already in place while the base class
        // starts up.
        NavigationNexus.context = getApplicationContext();
        Util.context = getApplicationContext();
        NavigationNexus.activity = this;

        super.onCreate(savedInstanceState);
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();
        ComputeSizeAndPositionWindow(intent);

        Configuration cfg = getResources()
                .getConfiguration();
        orientation = cfg.orientation;
        processIntent(intent);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logTrace(LOG_NS, "onConfigurationChanged...");
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            Logger.logTrace(LOG_NS, "Orientation changed...");
            orientation = newConfig.orientation;

            Intent intent = getIntent();
            // getIntent still returns the launching intent, because onNewIntent never calls
            // setIntent, so paddings always come from the first launch.
            ComputeSizeAndPositionWindow(intent);
        }
    }

    private void ComputeSizeAndPositionWindow(Intent intent) {
        Logger.logTrace(LOG_NS, "ComputeSizeAndPositionWindow...");
        if (intent != null) {
            // Get top padding and bottom padding from the extra datas
            int topPadding = 0;
            // A missing extra counts as 0; when both are 0 or less the window is left as it is.
            int bottomPadding = 0;
            if (intent.hasExtra(KeyTopPadding)) {
                Logger.logTrace(LOG_NS, "Has Top Padding in extra data");
                topPadding = intent.getIntExtra(KeyTopPadding, 0);
            }
            if (intent.hasExtra(KeyBottomPadding)) {
                Logger.logTrace(LOG_NS, "Has Bottom Padding in extra data");
                bottomPadding = intent.getIntExtra(KeyBottomPadding, 0);
            }


            if (topPadding > 0 || bottomPadding > 0) {
                // Change height of the window
                Display display = getWindow().getWindowManager()
                        .getDefaultDisplay();
                DisplayMetrics displaymetrics = new DisplayMetrics();
                display.getMetrics(displaymetrics);

                Logger.logTrace(LOG_NS, "Top Padding:" + topPadding);
                Logger.logTrace(LOG_NS, "Bottom Padding:" + bottomPadding);
                Logger.logTrace(LOG_NS,
                        "WidthPixels:" + displaymetrics.widthPixels);
                Logger.logTrace(LOG_NS,
                        "HeightPixels:" + displaymetrics.heightPixels);
                Logger.logTrace(LOG_NS, "Density:" + displaymetrics.density);
                Logger.logTrace(LOG_NS, "xdpi:" + displaymetrics.xdpi);
                Logger.logTrace(LOG_NS, "ydpi:" + displaymetrics.ydpi);

                WindowManager.LayoutParams params = getWindow()
                        .getAttributes();
                // With TOP gravity, y is an offset from the top edge of the screen.
                params.gravity = Gravity.TOP;
                // Example: top 24, bottom 48, density 2.0 and 1920 pixels high give y = 48 and
                // height = 1920 - (int)(72 * 2.0) = 1776.
                params.y = (int) (topPadding * displaymetrics.density);
                params.height = displaymetrics.heightPixels
                        - (int) ((topPadding + bottomPadding) * displaymetrics.density);
                getWindow().setAttributes(params);

            }

        }
    }

    @Override
    protected void onDestroy() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onDestroy");
        super.onDestroy();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key-down here leaves all back handling to onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The event is fired on every back release, whether or not the app is then reported
            // hidden.
            NavigationNexus.fire_event("onBackBtnPressed");
            if (isTopScreen) {
                // The app is on top screen and user clicks the back key
                Logger.logTrace(LOG_NS, "Is top screen, user hide the app");
                ICapNexus.onAppHidden();
            }

            // Returning without calling super skips the base onKeyUp, which would otherwise call
            // onBackPressed and usually finish the activity.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onLowMemory");
        NavigationNexus.fire_event("onLowMemory");
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onPause");
        NavigationNexus.fire_event("onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onRestart");
        NavigationNexus.fire_event("onRestart");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logTrace(LOG_NS, "NavigationActivity::savedInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onResume");
        super.onResume();
        // The event fires after super.onResume, while onPause fires its event before
        // super.onPause.
        NavigationNexus.fire_event("onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logTrace(LOG_NS, "NavigationActivity::onNewIntent");
        // The intent is forwarded before super.onNewIntent runs and is not stored as the
        // activity's intent.
        processIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onStart");
        super.onStart();
        // Fire an on start event
        NavigationNexus.fire_event("onStart");

    }

    @Override
    protected void onStop() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onStop");
        super.onStop();
        NavigationNexus.fire_event("onStop");
    }

    @Override
    public void onBackPressed() {
        Logger.logTrace(LOG_NS, "NavigationActivity::onBackPressed");
        super.onBackPressed();
    }

    public void processIntent(Intent intent) {
        // Null intents are ignored; every other intent, the launch one from onCreate included,
        // goes to fire_event.
        if (intent != null) {
            NavigationNexus.fire_event(intent);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.logTrace(LOG_NS, "onUserLeaveHint ...");
        // This runs when the user moves away, for example with the home key, and reports the app
        // hidden just as a back release on the top screen does.
        ICapNexus.onAppHidden();
        super.onUserLeaveHint();
    }


}
