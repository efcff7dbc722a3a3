/*
 * Listens for the work-plan broadcast action and passes on only the message addressed to the
 * current fleet and driver, as a WorkPlanMessage event. start registers the receiver on the given
 * context and stop unregisters it. The user name is read from NavigationNexus on each broadcast,
 * so a driver change takes effect without restarting.
 */
package com.cyvemex.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class WorkPlanMessageMonitor {
	private static String ACTION_WORKPLAN_BROADCAST = "com.cyvemex.workplan.ACTION_BROADCAST";
	private static String  LOG_NS = "WorkPlanMessageMonitor";
	private Context context = null;
	private BroadcastReceiver broadcastReceiver = null;
	
	public WorkPlanMessageMonitor(Context context) {
		this.context = context;
	}
	
	private String GetUserName() {
		return NavigationNexus.fleet + ":" + NavigationNexus.driver;
	}
	
	public void start() {
		broadcastReceiver = new BroadcastReceiver(){
			
			@Override
			public void onReceive(Context context,Intent  receivedIntent){
				
				if(receivedIntent.getAction().equalsIgnoreCase(ACTION_WORKPLAN_BROADCAST)){
					Logger.logTrace(LOG_NS, "Received WorkPlan message");
					// Look up the message keyed by the current user name "Fleet:Driver"
					String user_name = GetUserName();
					// For fleet "F1" and driver "D2", the extra looked up is
					// "CyvemexWorkPlan_F1:D2_broadcast".
					String found_key = "CyvemexWorkPlan_" + user_name + "_broadcast";
					if (receivedIntent.hasExtra(found_key)){

						String mess = receivedIntent.getStringExtra(found_key);
						if (mess != null) {
							// The event payload puts "user=F1:D2;" in front of the message text.
							NavigationNexus.fire_event("WorkPlanMessage", "user=" + user_name + ";" + mess);
						}
						else {
							Logger.logTrace(LOG_NS, "Does not have WorkPlan message");
						}

					}
					else {
						Logger.logTrace(LOG_NS, "There is not message for user " + user_name);
					}
				}

			}
			
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_WORKPLAN_BROADCAST);
		// The receiver stays registered until stop is called on this same context.
		context.registerReceiver(broadcastReceiver, intentFilter);
	}

	public void stop() {
		// Nulling the receiver after unregistering makes a second stop, or a stop before start, do
		// nothing.
		if (this.context!= null && this.broadcastReceiver != null) {
			this.context.unregisterReceiver(broadcastReceiver);
			this.broadcastReceiver = null;
		}
	}
}
