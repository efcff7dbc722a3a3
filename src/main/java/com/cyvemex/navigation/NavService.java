/*
 * An Android service that, on each start command, fills in the shared NavigationNexus context if
 * it is absent, creates one ICapNexus when NavigationNexus reports PMobile, and asks it to connect
 * when it is not yet connected; binding returns a binder exposing this service.
 */
package com.cyvemex.navigation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class NavService extends Service {

    private final IBinder binder = new NavServiceBinder(this);
    private static String LOG_NS = "NavService";
    private ICapNexus icapNexus;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logTrace(LOG_NS, "onStartCommand ...");
        if (NavigationNexus.context == null) {
            NavigationNexus.context = getApplicationContext();
        }

        if (NavigationNexus.isPMobile()) {
            if (icapNexus == null)
            {
                // Create ICapNexus
                icapNexus = new ICapNexus(getApplicationContext());
            }
        }

        // Connect to PMobile, if it is installed and not connected yet.
        if (icapNexus != null && !icapNexus.isConnectedToPMobile()) {
            Logger.logTrace(LOG_NS, "Has not connected to PMobile");
            icapNexus.ConnectToPMobile();
        }

        // If the system kills the service, it is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("NavService", "onBind ...");
        return binder;
    }
}
