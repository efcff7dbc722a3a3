/*
 * Turns Android location and GPS status callbacks into NavigationNexus events. The constructor
 * gets the LocationManager and subscribes locationListener to GPS and/or network fixes, as the
 * static m_serviceProvider selects. It also starts a looper thread for gps_status_listener and
 * publishes the last known GPS fix. Fixes become "onLocationChanged" messages and record their
 * arrival time. Status comes from provider callbacks and from fix age at satellite events, and
 * updateStatus fires "onGpsStatusChanged" only when it changes. shutdown sets a flag under m_lock
 * that silences fire_event and quits the status looper.
 */
package com.cyvemex.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Map;

public class GpsProvider {
    /**
     * registerLocationListener checks GPS and NETWORK each against ALL, so NONE or any other
     * number subscribes no location provider, though the GPS status listener is still added.
     */
    public static int SERVICE_PROVIDER_NONE = 0;
    public static int SERVICE_PROVIDER_NETWORK = 1;
    public static int SERVICE_PROVIDER_GPS = 2;
    public static int SERVICE_PROVIDER_ALL = 3;
    public static int ENABLE_GPS_PROVIDER = 0;
    /**
     * Sent as "status=N" in onGpsStatusChanged; a larger number means a worse signal.
     */
    public static int GPS_GOOD = 0;
    public static int GPS_POOR = 1;
    public static int GPS_BAD = 2;

    private static String LOG_NS = "gps";

    /**
     * Guards m_is_shutdown, m_status_looper and event firing, so no event fires after shutdown and
     * a looper thread that starts after shutdown exits at once.
     */
    private Object m_lock = new Object();
    private boolean m_is_shutdown = false;

    private Context m_context = null;
    private LocationManager m_location_manager = null;
    private Location m_last_location = null;
    /**
     * Zero means no fix received yet; satellite events then report GPS_BAD.
     */
    private long m_last_location_time = 0; // elapsed realtime in milliseconds
    private Looper m_status_looper = null;
    private boolean m_is_pmobile = false;

    /**
     * Static, so showGpsSetting on any instance uses the activity of the most recently constructed
     * one.
     */
    private static Activity m_activity = null;
    private static AlertDialog m_alertDialog = null;

    /**
     * Read only when registerLocationListener runs, so a change through initParams or
     * selectLocationServiceProvider applies at the next registration.
     */
    private static int m_serviceProvider = SERVICE_PROVIDER_GPS;

    public static void initParams( Map<String, String> map ) {

        String serviceProvider = map.get("ServiceProvider");
        if (serviceProvider != null) {
            // A non-numeric value throws NumberFormatException to the caller; an absent key keeps
            // the current value.
            m_serviceProvider = Integer.parseInt(serviceProvider);
        }
    }

    public static int serviceProvider() {
        return m_serviceProvider;
    }

    public static void selectLocationServiceProvider(int serviceProvider) {
        m_serviceProvider = serviceProvider;
    }

    public GpsProvider(Activity activity, Context context, boolean is_pmobile) {

        m_activity = activity;
        m_context = context;
        m_is_pmobile = is_pmobile;

        if (m_activity == null) {
            Logger.logTrace(LOG_NS, "Too bad, m_activity is null");
        }

        if (m_context == null) {
            Logger.logTrace(LOG_NS, "Too bad, m_context is null");
        }

        try {
            // Uses activity, so a null activity throws here; it is caught, and the instance keeps
            // no manager, no listeners and no last-location read.
            m_location_manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        } catch(Exception e) {
            Logger.logError(LOG_NS, "Could not get locationManager: " + e.toString());
            return;
        }

        registerLocationListener();

        // Runs after registration so a cached fix is published before the first live one; a null
        // result is ignored by updateLocation.
        retrieveLastKnownLocation();
    }

    // Publishes the last known GPS location, if any
    public void retrieveLastKnownLocation() {
        try {
            // Reads only the GPS provider's cache, even when the network alone is selected.
            Location lastKnownLocation = m_location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            updateLocation(lastKnownLocation);
        } catch(Exception e) {
            Logger.logError(LOG_NS, "Could not get LastKnownLocation: " + e.toString());
        }

    }

    /**
     * The pairs are joined with no separator, e.g. "GpsProvider=trueNetworkProvider=false"; with
     * no manager the result is empty.
     */
    public String getLocationServiceStatus() {
        String statusString = "";

        if (m_location_manager != null) {
            if( m_location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                statusString += "GpsProvider=true";
            } else {
                statusString += "GpsProvider=false";
            }

            if( m_location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                statusString += "NetworkProvider=true";
            } else {
                statusString += "NetworkProvider=false";
            }
        }
        return statusString;
    }

    public void showGpsSetting() {
        Logger.logTrace(LOG_NS, "Show GPS setting");

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        m_activity.startActivityForResult(intent, 1);

    }

    public void registerLocationListener() {
        if (m_location_manager == null)
            return;

        // Removing first lets a repeated call switch providers without doubling callbacks.
        m_location_manager.removeUpdates(locationListener);

        if( m_serviceProvider == SERVICE_PROVIDER_GPS || m_serviceProvider == SERVICE_PROVIDER_ALL ) {
            try {
                // 500 ms minimum interval and 0 m minimum distance; callbacks run on the main
                // looper.
                m_location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,500,0, locationListener, Looper.getMainLooper());
            } catch(Exception e) {
                Logger.logError(LOG_NS, "Could not add GPS location listener, error: " + e.getMessage());
            }
        }

        if( m_serviceProvider == SERVICE_PROVIDER_NETWORK || m_serviceProvider == SERVICE_PROVIDER_ALL ) {
            try {
                m_location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,500,0, locationListener, Looper.getMainLooper());
            } catch(Exception e) {
                Logger.logError(LOG_NS, "Could not add NETWORK location listener, error: " + e.getMessage());
            }
        }

        // GPS status callbacks run on their own looper thread
        new Thread() {
            @Override
            public void run() {
                try {
                    Logger.logTrace(LOG_NS,"Initialize GPS Status looper");

                    // addGpsStatusListener needs a looper on the calling thread and delivers
                    // callbacks there, so prepare must come first.
                    Looper.prepare();

                    synchronized(m_lock) {
                        // A shutdown that came first leaves nothing to listen for.
                        if (m_is_shutdown) {
                            return;
                        }
                        // Each call starts another looper thread. The listener moves to it from
                        // the one an earlier call started, which is quit.
                        if (m_status_looper != null) {
                            m_location_manager.removeGpsStatusListener(gps_status_listener);
                            m_status_looper.quit();
                        }
                        m_status_looper = Looper.myLooper();

                        m_location_manager.addGpsStatusListener(gps_status_listener);
                    }

                    // Blocks this thread dispatching status callbacks until shutdown or a later
                    // registerLocationListener quits its looper.
                    Looper.loop();
                }
                catch(Exception e) {
                    Logger.logError(LOG_NS, "Could not add GPS status listener, error: " + e.getMessage());
                }
            }
        }.start();

    }

    public void shutdown() {
        Logger.logTrace(LOG_NS, "GpsProvider::shutdown");

        m_is_shutdown = true;

        synchronized(m_lock) {
            if (m_location_manager != null && locationListener != null) {
                m_location_manager.removeUpdates(locationListener);
                m_location_manager.removeGpsStatusListener(gps_status_listener);

                try {
                    if( m_status_looper != null ) {
                        Logger.logTrace(LOG_NS, "Terminate GPS status looper");
                        m_status_looper.quit();
                    } else {
                        Logger.logTrace(LOG_NS, "GPS status looper object is not set");
                    }
                }
                catch(Exception e) {
                    Logger.logTrace(LOG_NS, "Looper shutdown exception: " + e.getMessage());
                }
            }
            // A null listener makes a later shutdown skip the removal; the manager is kept.
            locationListener = null;
        }
    }

    // Called when a new location is received
    public void updateLocation(Location location) {
        if (location != null) {

            // record time of last location change
            m_last_location_time = SystemClock.elapsedRealtime();

            String location_msg = "longitude=" 	+ Double.toString( location.getLongitude() );
            location_msg += "\nlatitude=" 	+ Double.toString( location.getLatitude() );
            // m/s to km/h
            location_msg += "\nspeed=" 		+ Float.toString( location.getSpeed() * 3.6f );
            location_msg += "\nbearing=" 	+ Float.toString( location.getBearing() );
            // Fix time is epoch milliseconds; dividing gives whole seconds.
            location_msg += "\ntime=" 		+ Long.toString( location.getTime() / 1000 );

            if (m_is_pmobile)
                location_msg += "\nodometer=" +  ICapNexus.getOdometer();

            fire_event("onLocationChanged", location_msg );
        }
    }

    /**
     * Fires only on change, so repeated GPS_BAD from successive satellite events gives one event.
     * After shutdown the static value still updates while fire_event drops the event.
     */
    public synchronized void updateStatus(int new_gps_status) {
        if (m_gpsStatus != new_gps_status) {
            String status_msg = "status=" + Long.toString( new_gps_status );
            fire_event("onGpsStatusChanged", status_msg);
            m_gpsStatus = new_gps_status;
        }
    }

    private void fire_event(String name, String values)
    {
        synchronized(m_lock) {
            if (!m_is_shutdown) {
                NavigationNexus.fire_event(name, values);
            }
        }
    }

    // Register for location updates using the Location Manager
    private LocationListener locationListener =  new LocationListener() {

        public void onLocationChanged(Location location) {
            if (location == null) {
                Logger.logTrace(LOG_NS, "Null location received");
                updateStatus(GPS_BAD);
            }
            else {
                updateLocation(location);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            String state = "Unknown status";

            // -1 marks any status outside the three known ones and leaves the current status
            // unchanged.
            int new_status = -1;
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    state = "Ouf of service";
                    new_status = GPS_BAD;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    new_status = GPS_BAD;
                    state = "Temporarily unavailable";
                    break;
                case LocationProvider.AVAILABLE:
                    new_status = GPS_GOOD;
                    state = "Available";
                    break;
            }
            if (new_status > -1) {
                updateStatus(new_status);
            }
            Logger.logTrace(LOG_NS, provider + " is " + state );
        }

        public void onProviderEnabled(String provider) {
            Logger.logTrace(LOG_NS, "onProviderEnabled, provider '" + provider + "' is enabled");

            // Only the GPS provider raises events; network changes are just logged.
            if( provider.equalsIgnoreCase( LocationManager.GPS_PROVIDER ) == true) {
                NavigationNexus.fire_event("onLocationServiceStatusChanged", "GPS=true");

                retrieveLastKnownLocation();
            }
        }
        public void onProviderDisabled(String provider) {
            Logger.logTrace(LOG_NS, "onProviderDisabled, provider '" + provider + "' is disabled");

            if( provider.equalsIgnoreCase( LocationManager.GPS_PROVIDER ) == true) {
                NavigationNexus.fire_event("onLocationServiceStatusChanged", "GPS=false");

                updateStatus(GPS_BAD);
            }
        }
    };

    /**
     * Starts at GPS_BAD, so the first GOOD or POOR report fires an event; static, so all instances
     * share it.
     */
    private static int m_gpsStatus = GPS_BAD;

    /**
     * Compared with whole-second age: 0-2 s is GOOD, 3-15 s POOR, 16 s and above BAD.
     */
    private static long m_time_poor = 2; // 2 seconds position age
    private static long m_time_bad = 15; // 15 seconds position age

    // Register for Status Changes using the Location Manager
    private GpsStatus.Listener gps_status_listener =  new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            // Stays GPS_BAD for GPS_EVENT_STARTED, STOPPED and every other event.
            int new_gps_status = GPS_BAD;

            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX: {
                    Logger.logTrace(LOG_NS, "GPS First Fix");
                    new_gps_status = GPS_GOOD;

                    break;
                }
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                    Logger.logTrace(LOG_NS, "GPS Satellite Status");

                    if (m_last_location_time != 0) {
                        // Integer division truncates, e.g. 15.9 s becomes 15 and still counts as
                        // POOR.
                        long elapsedSinceLastLocation = (SystemClock.elapsedRealtime() - m_last_location_time) / 1000;

                        Logger.logTrace(LOG_NS, "GPS age: " + Long.toString(elapsedSinceLastLocation));
                        if (elapsedSinceLastLocation > m_time_bad) {
                            new_gps_status = GPS_BAD;
                        }
                        else
                        if (elapsedSinceLastLocation > m_time_poor) {
                            new_gps_status = GPS_POOR;
                        }
                        else {
                            new_gps_status = GPS_GOOD;
                        }
                    }
                    else {
                        // no location cached yet
                        Logger.logTrace(LOG_NS, "GPS time not set");
                    }
                    break;
                }
                default: {
                    Logger.logTrace(LOG_NS, "GPS default");
                    break;
                }
            }

            updateStatus(new_gps_status);

        }

    };
}
