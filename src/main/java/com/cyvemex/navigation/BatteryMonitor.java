/*
 * Reports battery state to the rest of the program as NavigationNexus events. getBatteryStatus
 * reads the sticky battery broadcast and formats charging, USB and percent as newline-separated
 * key=value text. start fires one event at once, then registers a receiver that puts a Status line
 * before that same text on each power or battery broadcast. stop unregisters that receiver.
 */
package com.cyvemex.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {
	
    private static String LOG_NS = "Battery";

    private BroadcastReceiver broadcastReceiver = null;    
    private Context context = null; 

	public BatteryMonitor(Context context) {
		this.context = context;
	}

	public String getBatteryStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and only returns the last sticky
		// ACTION_BATTERY_CHANGED intent, so this is a one-shot read.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		// Are we charging / charged?
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging, so a plugged-in device at 100% reports
		// IsCharging=true.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;

		// How are we charging?
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

		// How full is battery?
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// Scales the raw level to 0-100 and truncates, e.g. level 57 at scale 60 gives 5700/60.0 =
		// 95.0, so 95.
		int remainingBatteryPercent = (int)( (level * 100) / (float)scale );
		
		String sbs = "IsCharging=" + (isCharging ? "true" : "false");
		sbs += "\nUsbCharge=" + (usbCharge ? "true" : "false");
		sbs += "\nRemaining=" + Integer.toString(remainingBatteryPercent);
		
		Logger.logTrace(LOG_NS,"Battery status:" + sbs);
		
		return sbs;
	}

	
	public void start()
	{
		broadcastReceiver = new BroadcastReceiver() {

			@Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();

		        String sbs = "";
		        if ( action.equalsIgnoreCase( Intent.ACTION_POWER_CONNECTED)) 
		        {
		        	sbs += "Status=PowerConnected";
		        } 
		        else if ( action.equalsIgnoreCase( Intent.ACTION_POWER_DISCONNECTED)) 
		        {
		        	sbs += "Status=PowerDisconnected";
		        }
		        else if ( action.equalsIgnoreCase( Intent.ACTION_BATTERY_LOW) ) 
		        {
		        	sbs += "Status=Low";
		        }
		        else if ( action.equalsIgnoreCase( Intent.ACTION_BATTERY_OKAY) ) 
		        {
		        	sbs += "Status=Ok";
		        } 
		        else if ( action.equalsIgnoreCase( Intent.ACTION_BATTERY_CHANGED) ) 
		        {
		        	sbs += "Status=LevelChanged";
		        }
		        
		        // An action matching no branch leaves out the Status line, so the text starts with
		        // a newline.
		        sbs += "\n" + getBatteryStatus();
				
		        NavigationNexus.fire_event("onBatteryStatusChanged", sbs);
		        
		    }
			
		};

		// Sends the current state once, so listeners get a value before any broadcast arrives.
		NavigationNexus.fire_event("onBatteryStatusChanged", "Status=LevelChanged" + "\n" + getBatteryStatus());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so registering can deliver it to onReceive right away,
		// and a second LevelChanged event may follow the one above.
		context.registerReceiver(broadcastReceiver, filter);
	}
	
	public void stop() {
		Logger.logTrace(LOG_NS,"stop Battery Monitor - entry");
		// Clearing the field afterwards turns a repeated stop, or a stop before start, into a
		// no-op.
		if (context != null && broadcastReceiver != null) {
			Logger.logTrace(LOG_NS,"stopping Battery Monitor...");
			try {
				context.unregisterReceiver(broadcastReceiver);
		    } catch ( Exception ex) {
		    	Logger.logError(LOG_NS, ex.toString());
		    }
			broadcastReceiver = null;
		}
		Logger.logTrace(LOG_NS,"stop Battery Monitor - exit");
	}
}
