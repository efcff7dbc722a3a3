/*
 * Bridges a native client and the Android platform. The client sends newline-separated
 * "Name=Value" requests to call(), which parses them into a map, dispatches on the "Cmd" entry and
 * returns a newline-separated "Key=Value" reply string. Traffic in the other direction goes two
 * ways: fire_event(Intent) hands Android intents to the RequestManager, or queues them until
 * onClientReady creates one, and fire_event(String, String) raises events through the native
 * event_sinker. Package-visible static fields hold the context, activity, login and data state,
 * while instance fields hold system managers and helper providers. The lifecycle runs from
 * construction through OnClientReady and the working commands to OnShutdown and Shutdown; once
 * OnShutdown sets is_shutdown, intents and events are ignored.
 */
package com.cyvemex.navigation;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NavigationNexus {
/**
 * Package names whose launch intents are looked up by isPMobile, launchWorkPlan and
 * isPackageInstalled.
 */
static String PMobilePackageName = "PMobile.Android";
static String WorkPlanPackageName = "com.cyvemex.workplan";
static String WorkPlanMainActivity = "com.cyvemex.workplan.WorkplanActivity";
	static String LOG_NS = "nexus";
	static boolean client_is_ready = false;
	/**
	 * Set by OnShutdown and never reset here; once true, both fire_event overloads return
	 * immediately.
	 */
	static boolean is_shutdown = false;
    /**
     * Static so the static fire_event(Intent) can reach it. It is null until onClientReady and is
     * cleared again by shutDown, and intents arriving in either gap are queued through
     * RequestManager.queue_intent.
     */
    private static RequestManager requestMgr;
    /**
     * Set by the constructor; fire_event(String, String) drops every event until it is true.
     */
    static boolean is_inited = false;
	/**
	 * Written together by onLoginCompleted and onLogoutCompleted and compared by
	 * hasLoggedIn(fleet, driver, pass).
	 */
	static boolean is_logged_in = false;	
	static String fleet = "";
	/**
	 * Set only from intents carrying both "command" and "tdetoken" extras; GetUser reports null or
	 * empty as an empty string.
	 */
	static String user;
	static String driver = "";	
	static String password = "";
	static boolean data_is_installed = false;
	/**
	 * Defaults replaced by SetDaemonParams.
	 */
	static String daemon_ip = "127.0.0.1";
	static int daemon_port = 44000;
	
    /**
     * Read by the constructor, so they need to be assigned before it runs. With activity null, the
     * audio, power and asset managers stay null and the volume commands return empty strings.
     */
    static Context context;
	static Activity activity;
	
    private AudioManager audioMgr = null;
	private PowerManager powerMgr = null;
	private PowerManager.WakeLock wakeLock = null;
	private AssetManager assetMgr = null;

    /**
     * Providers and monitors are created on demand by the Start commands; the code using them
     * checks for null first.
     */
    private SpeechProvider speechProvider = null;
	private GpsProvider gpsProvider = null;
	private BatteryMonitor batteryMonitor = null;
	private WorkPlanMessageMonitor workPlanMessageMonitor = null;
	private ServiceManager serviceMgr = null;
    private NetworkMonitor networkMonitor = null;
	
	//
	// JNI interface to native code
	//
	public static native void event_sinker(String name, String value);
	/**
	 * Native logging and configuration lookups; event_sinker above is the one fire_event(String,
	 * String) forwards to.
	 */
	public static native void log(int level, String category, String message);
	public static native String get_config(String name, String default_value);
	
	
	/**
	 * Marks the bridge initialised so events can flow. It then takes system services from the
	 * static activity and starts a NetworkMonitor on the static context, which http_call and
	 * GetNetworkStatus depend on.
	 */
	public NavigationNexus()
	{
		is_inited = true;

		if (activity != null) {
			audioMgr = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
			powerMgr = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			// The FULL_WAKE_LOCK is created unheld; only DisablePowerSaver acquires or releases
			// it.
			wakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "");
			assetMgr = activity.getAssets();
		}
        networkMonitor = new NetworkMonitor(context);
        networkMonitor.start();

		serviceMgr = new ServiceManager();
	}

	//
	// Passes an incoming intent to the request manager, or queues it
	//
	public static void fire_event(Intent intent) {
		if (is_shutdown) return;
		
	    // An intent is forwarded if it carries a data URI, or if it has no data but has a
	    // "command" extra; anything else is dropped. For example, an intent with only "command"
	    // and "tdetoken" extras records its "user" extra and is then forwarded.
	    boolean proceed = true;
	    if (intent==null) { return; }
		
		Uri data = intent.getData();
	    if (data==null) {
	        // Without data only command intents are handled
	        if (intent.hasExtra("command")) {
	        	// A command intent without a token leaves user unchanged.
	        	if (intent.hasExtra("tdetoken")) {
	        		user = intent.getStringExtra("user");
	        	}
	        } else {
	            proceed = false;
	        }
	    }
	    
	    if (proceed) {
	    	if (requestMgr != null) {
	    		Logger.logTrace(LOG_NS, "pass the intent to request manager");
	    		requestMgr.push_back(intent);
	    	}
	    	else {
	    		Logger.logTrace(LOG_NS, "Request manager has not been created yet, queue the request");
	    		RequestManager.queue_intent(intent);
	    	}
	    }
	}
	
	//
	// Raises events to the client
	//
	public static void fire_event(String name, String value)
	{
		// Drops events raised before any instance is constructed and after OnShutdown.
		if (!is_inited || is_shutdown) return;
		NavigationNexus.event_sinker(name, value);		
	}			
	
	public static void fire_event(String name) {
		fire_event(name, "");
	}

	
	/**
	 * Requires an active login and a case-insensitive match on all three values, password
	 * included. The arguments must be non-null; a stored null from a login missing a key simply
	 * makes the match false.
	 */
	public static boolean hasLoggedIn(String fleet, String driver, String pass)
	{
		return is_logged_in && fleet.equalsIgnoreCase(NavigationNexus.fleet) && driver.equalsIgnoreCase(NavigationNexus.driver) && pass.equalsIgnoreCase(NavigationNexus.password);
	}
	
	public static boolean hasLoggedIn()
	{
		return is_logged_in;
	}
	
	public static boolean isDataInstalled()
	{
		return data_is_installed;
	}

	/**
	 * Goes through ServiceManager only when NetworkMonitor reports an Internet connection.
	 * Otherwise it returns an "Error=..." line as bytes, so the reply keeps the key=value shape.
	 */
	private byte[] http_call(String url, byte[] request)
	{
		if (networkMonitor.internetConnected()) {
			return serviceMgr.call(url, request);
		}
		
		String err_msg = "Error=Network error, there is no Internet connection";
		Logger.logError(LOG_NS, "Network error, there is no Internet connection");		
		return err_msg.getBytes();		
	}
	
	public String call(String request)
	{
		Map<String, String> dict = new HashMap<String, String>();
		try {
			// Each line is split at its first '='; lines without '=' or starting with it are
			// skipped, and a repeated name keeps its last value. For example,
			// "Cmd=Speak\nSentence=a=b" yields Cmd "Speak" and Sentence "a=b".
			String[] fields = request.split("\n");
	        for(int i = 0; i < fields.length; ++i) {
			    int mid = fields[i].indexOf("="); 
			    if (mid > 0) {
					String name = fields[i].substring(0, mid);
					String value = fields[i].substring(mid + 1, fields[i].length());
					dict.put(name, value);
			    }
	        }

		} catch (Exception e) {
			Logger.logError(LOG_NS, "Invalid request, error:" + e.toString());
		}
		
		// A null request makes split throw; the throw is logged and leaves the map empty, so it
		// ends here like any request without a Cmd line.
		String cmd = dict.get("Cmd");
	    if (cmd == null) {	    	
			return "Status=NotOk\nError=Invalid Command";
		}

		String result = "";
		// Command names match case-insensitively. SetDaemonParams, the login, logout, top-screen
		// and OnLoggerIsReady branches set no result and reply with an empty string.
		if (cmd.equalsIgnoreCase("GetMemoInfo")) {
			result = get_memory_info();
		}
		else if (cmd.equalsIgnoreCase("OnEnterTopScreen")) {
			Logger.logTrace(LOG_NS, "Enter top screen");
			NavigationActivity.isTopScreen = true;
        }		
		else if (cmd.equalsIgnoreCase("OnLeaveTopScreen")) {
			Logger.logTrace(LOG_NS, "Leave top screen");
			NavigationActivity.isTopScreen = false;
        }		
		else if (cmd.equalsIgnoreCase("Speak")) {
			// Speak replies OK even when no provider is started or no Sentence is given, so the
			// reply does not confirm speech.
			if (speechProvider != null) { 
				String content = dict.get("Sentence");
				if (content != null) {
					speechProvider.speak(content);
				}
			}
            result = "Status=OK";
        }
		else if (cmd.equalsIgnoreCase("Hush")) { 
			if (speechProvider != null) {
				speechProvider.stop();
			}
			result = "Status=OK";
        }
		else if (cmd.equalsIgnoreCase("GetSettingShowPassword")) {
			result = getSettingShowPassword();
        }
        else if (cmd.equalsIgnoreCase("GetUser")) {
			result = (user != null && !user.isEmpty())?user:"";
        }
        else if (cmd.equalsIgnoreCase("GetAssetInfo")) {			        	
			String file_name = dict.get("FileName");
			if (file_name != null) {
				result = getAssetInfo(file_name);
			}
			else result = "Error=Missing file name";
        }
		else if (cmd.equalsIgnoreCase("GetStorages")) {			        	
			result = getStorages();
        }
        else if (cmd.equalsIgnoreCase("GetNetworkStatus")) {
			result = networkMonitor.getNetworkStatus();
        }
		else if (cmd.equalsIgnoreCase("GetAppInfo")) {
			result = getAppInfo();
        }
		else if (cmd.equalsIgnoreCase("CleanUp")) {
			// - Prepare to shutdown the client
	        context = null;
	        activity = null;
            audioMgr = null;
            powerMgr = null;
            if (wakeLock != null) {
            	DisablePowerSaver(false);  // let a held wake lock go before dropping it
            }
            wakeLock = null;
			assetMgr = null;
            
			result = "Status=OK";
        }
		else if (cmd.equalsIgnoreCase("GetDeviceInfo")) {			        	
			result = getDeviceInfo();
        }
        else if (cmd.equalsIgnoreCase("GetStreamVolume")) {			        	
			result = getStreamVolume();
        }
		else if (cmd.equalsIgnoreCase("GetStreamMaxVolume")) {			        	
			result = getStreamMaxVolume();
        }
        else if (cmd.equalsIgnoreCase("EnablePowerSaver")) {
			// The naming is inverted: enabling the power saver passes false, which releases the
			// wake lock.
			result = DisablePowerSaver(false);
        }
        else if (cmd.equalsIgnoreCase("DisablePowerSaver")) {
			result = DisablePowerSaver(true);
        }
        else if (cmd.equalsIgnoreCase("GetDisplayMetrics")) {
			result = getDisplayMetrics();
        }
		else if (cmd.equalsIgnoreCase("EnableGpsProvider")) {
			result = enableGpsProvider();
		}
        else if (cmd.equalsIgnoreCase("StartGpsProvider")) {
			Logger.logTrace(LOG_NS, "StartGpsProvider");
			result = startGpsProvider(dict);
        }
        else if (cmd.equalsIgnoreCase("StopGpsProvider")) {
			result = stopGpsProvider();
        }
	    else if (cmd.equalsIgnoreCase("StartSpeechProvider")) {
			result = startSpeechProvider();
        }
	    else if (cmd.equalsIgnoreCase("StopSpeechProvider")) {
			result = stopSpeechProvider();
        }
	    else if (cmd.equalsIgnoreCase("MoveToBackground")) {
			result = moveToBackground();
        }
		else if (cmd.equalsIgnoreCase("GetBatteryStatus")) {
			result = getBatteryStatus();
        }
		else if (cmd.equalsIgnoreCase("OnShutdown")) {
			// is_shutdown is set first so no new intents or events are accepted while the
			// components stop. This step stops components but keeps references; Shutdown drops
			// them.
			is_shutdown = true;		

			moveToBackground();
		    stopSpeechProvider();
		    stopGpsProvider();
		    stopRequestManager();
		    stopServiceManager();
		    stopBatteryMonitor();	
		    stopWorkPlanMessageMonitor();
			result = "Status=OK";
		}
		else if (cmd.equalsIgnoreCase("Shutdown")) {
			result =  shutDown();
		}
		else if (cmd.equalsIgnoreCase("OnClientReady")) {
			result = onClientReady();			
		}
		else if (cmd.equalsIgnoreCase("SetDaemonParams")) {
			setDaemonParams(dict);			
		}
		else if (cmd.equalsIgnoreCase("OnLoginCompleted")) {
			onLoginCompleted(dict);			
		}
		else if (cmd.equalsIgnoreCase("OnLogoutCompleted") ) {
			onLogoutCompleted();
		}
		else if (cmd.equalsIgnoreCase("GetLocationServiceStatus")) {
			result = getLocationServiceStatus();			
		}
        else if (cmd.equalsIgnoreCase("LaunchWebApp")) {
            result = launchWebApp(dict);
        }
        else if (cmd.equalsIgnoreCase("GetDiskInfo")) {
            result = getDiskInfo(dict);
        }
		else if (cmd.equalsIgnoreCase("SetDataStatus")) {
			result = setDataStatus(dict);
		}
		else if (cmd.equalsIgnoreCase("BringToForeground")) {
            result = bringToForeground();
        }
		else if (cmd.equalsIgnoreCase("OnLoggerIsReady")) {
            Logger.logger_is_ready = true;
        }
        else if (cmd.equalsIgnoreCase("GetAppDataPath")) {
            // These branches return directly, so their replies are bare values with no key, such
            // as a path or "Status=Installed".
            return getAppDataPath();
        }
		else if (cmd.equalsIgnoreCase("GetExtSdCard")) {
			return getExtSdCardPath();
        }
		else if (cmd.equalsIgnoreCase("LaunchWorkPlan")) {
            return launchWorkPlan();
        }
		else if (cmd.equalsIgnoreCase("IsWorkPlanInstalled")) {
            return isPackageInstalled(WorkPlanPackageName);
        }
		else if (cmd.equalsIgnoreCase("IsPMobileInstalled")) {
            return isPackageInstalled(PMobilePackageName);
        }
		else {
			Logger.logError(LOG_NS, "Unknown command");
			result = "Status=NotOK\nError=Unknown command";
		}

		return result;
	}

	/**
	 * Starts with the Build fields and adds PhoneDeviceId only when an activity exists and the
	 * telephony call succeeds; any exception from that call is logged and the field is omitted.
	 */
	private String getDeviceInfo() {
		String result = "model=" + Build.MODEL;
		result += "\nserialnum=" + Build.SERIAL;		
		result += "\ndevice=" + Build.DEVICE;		
		result += "\ndisplayname=" + Build.DISPLAY;
		
		result += "\nmanufacturer=" + Build.MANUFACTURER;
		result += "\nproduct=" + Build.PRODUCT;		
		result += "\nos_version=" + Build.VERSION.RELEASE;		
		result += "\nbrand=" + Build.BRAND;
		
		String error = "";
		if (activity != null) {
			try {
				TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);	
				if (tm != null) {
					result += "\nPhoneDeviceId=" + tm.getDeviceId();
				}
			}
			catch(Exception e) {
				error = "Could not ready device id, error:" + e.toString();
				Logger.logError(LOG_NS, error);
			}
		}
				
		Logger.logTrace(LOG_NS, result);		

		
		return result;		
	}


	/**
	 * Reports current and maximum levels for five streams; returns an empty string when the
	 * constructor had no activity.
	 */
	private String getStreamVolume() {
		if (audioMgr == null) return "";
		String result = "volume_music=" + Integer.toString(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
		result += "\nmax_volume_music=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		result += "\nvolume_ring=" + Integer.toString(audioMgr.getStreamVolume(AudioManager.STREAM_RING));
		result += "\nmax_volume_ring=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_RING));

		
		result += "\nvolume_alarm=" + Integer.toString(audioMgr.getStreamVolume(AudioManager.STREAM_ALARM));		
		result += "\nmax_volume_alram=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_ALARM));

		result += "\nvolume_notification=" + Integer.toString(audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION));		
		result += "\nmax_volume_notification=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		
		result += "\nvolume_system=" + Integer.toString(audioMgr.getStreamVolume(AudioManager.STREAM_SYSTEM));		
		result += "\nmax_volume_system=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));			
		return result;		

	}
	
	/**
	 * Uses the same "volume_*" keys as GetStreamVolume, but the values here are maximums, so the
	 * reply is read by which command was sent.
	 */
	private String getStreamMaxVolume() {
		if (audioMgr == null) return "";
		String result = "volume_music=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		result += "\nvolume_ring=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_RING));
		result += "\nvolume_alarm=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		result += "\nvolume_notification=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		result += "\nvolume_system=" + Integer.toString(audioMgr.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));			
		return result;		
	}


    /**
     * Always replies Status=OK. wakeLock must be non-null, which holds only when the constructor
     * ran with an activity.
     */
    private String DisablePowerSaver(boolean disable) {
		if (disable) {
			Logger.logTrace(LOG_NS, "Disable power saver");
		}
		else {
			Logger.logTrace(LOG_NS, "Enable power saver");
		}
		
		if (disable) {
			// The lock counts acquisitions, so a second DisablePowerSaver must not take it again
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
		else {
			// Releasing only a held lock stops repeated EnablePowerSaver, CleanUp or Shutdown
			// calls from releasing an unheld reference-counted lock, which the platform rejects
			// with an exception.
			if (wakeLock.isHeld()) {
				wakeLock.release();
            }
		}
		
		return "Status=OK";
	}
	
	/**
	 * Reads an asset in one read sized by available(). It returns null when the asset is missing,
	 * cannot be opened or reports zero bytes.
	 */
	private byte[] getFromAssets(String name)
	{
		byte[] buffer = null;
	    try {
	        InputStream is = assetMgr.open(name);
            if (is != null) {
	        	int size = is.available();
	            if (size > 0) {
	            	buffer = new byte[size];
		            is.read(buffer, 0, size);	            
					is.close();
	            }
            }
            else {
            	Logger.logWarn(LOG_NS, "File '" + name + "' does not exist");		
            }
	    }
	    catch (Exception e) {
	    	Logger.logWarn(LOG_NS, "File '" + name + "' does not exist");		
	    }

	    return buffer;
	}
	
	/**
	 * Probes existence by opening the asset. Any exception, including a missing asset or a null
	 * assetMgr, leaves "Exist=false".
	 */
	private String getAssetInfo(String name)
	{
		String result = "Exist=false";
	    try {
	        InputStream is = assetMgr.open(name);
            if (is != null) {
            	is.close();            	
            	result = "Exist=true";
            }
	    }
	    catch (Exception e) {
	    	
	    }

	    return result;
	}
	
    /**
     * Returns an empty string once context is cleared by Shutdown or CleanUp.
     */
    private String getDisplayMetrics() {
    	String result = "";
        if (context != null) {
             DisplayMetrics metrics = context.getResources().getDisplayMetrics();
             result = "density=" + Float.toString(metrics.density);
             result += "\ndensityDpi=" + Integer.toString(metrics.densityDpi);
             result += "\nscaledDensity=" + Float.toString(metrics.scaledDensity);
             result += "\nheightPixels=" + Integer.toString(metrics.heightPixels);
             result += "\nwidthPixels=" + Integer.toString(metrics.widthPixels);
             result += "\nxdpi=" + Float.toString(metrics.xdpi);
             result += "\nydpi=" + Float.toString(metrics.ydpi);
        }

		return result;
    }
    
    /**
     * Asks the current provider to show the GPS settings; before StartGpsProvider this only
     * replies OK.
     */
    private String enableGpsProvider() {
    	if (gpsProvider != null) {
    		gpsProvider.showGpsSetting();
	    }
    	return "Status=OK";
    }
	
	/**
	 * The request parameters go into GpsProvider's static state before the new instance is built,
	 * so the constructor can see them. The isPMobile flag is decided at each start.
	 */
	private String startGpsProvider(Map<String, String> dict) {
		// - Get params from the request
		if (activity  != null) {
			GpsProvider.initParams(dict);
			stopGpsProvider();  // a provider already running is shut down before it is replaced
	        // - Initialize
			gpsProvider = new GpsProvider(activity, context, isPMobile());
	    }
		return "Status=OK";
	}
	
	/**
	 * Shuts the provider down but keeps the reference, so getLocationServiceStatus and
	 * EnableGpsProvider still reach the stopped instance.
	 */
	private String stopGpsProvider() {
		if (gpsProvider != null) { 
            gpsProvider.shutdown();            
        }
		return "Status=OK";
	}
	
	/**
	 * Creates and initialises a provider only when an activity is present, although the provider
	 * is given the context.
	 */
	private String startSpeechProvider() {
		Logger.logTrace(LOG_NS, "startSpeechProvider ...");
		if (activity != null) {
			speechProvider = new SpeechProvider(context);
            speechProvider.init();
        }
    	return "Status=OK";
    }
	
	/**
	 * Clearing the reference turns Speak and Hush into no-ops until the next StartSpeechProvider.
	 */
	private String stopSpeechProvider() {
		if (speechProvider != null) { 
            speechProvider.stop();
            speechProvider.shutdown();
            speechProvider = null;
        }
		return "Status=OK";
	}
	
	
	private String getAppInfo() {
		String result = "";
        if (context != null) {
        	String packageName = context.getPackageName();
        	PackageManager packageMgr = context.getPackageManager();
        	try {
	        	PackageInfo info = packageMgr.getPackageInfo(packageName, 0);
	        	result = "Version=" + info.versionName;
        	}
        	catch(Exception ex) {
        		Logger.logError(LOG_NS, "Failed to get app info:" + ex.getMessage());
        	}
        }
		return result;		
	}
	
	/**
	 * moveTaskToBack(true) moves the whole task, whether or not this activity is its root.
	 */
	private String moveToBackground() {
		if (activity != null) {
			activity.moveTaskToBack(true);
        }
		return "Status=OK";
	}
	
	/**
	 * Drops all references, then finishes the activity and exits the process if an activity
	 * remains. Without one, as after CleanUp, it only drops references and replies OK.
	 */
	private String shutDown() {
		//called by the client when it is ready to shutdown 
        context = null;
        audioMgr = null;
        powerMgr = null;
        if (wakeLock != null) {
        	DisablePowerSaver(false);  // let a held wake lock go before dropping it
        }
        wakeLock = null;
		assetMgr = null;
		requestMgr = null;
		serviceMgr = null;
        if (activity != null) {
	        activity.finish();
	        activity = null;
        	// System.exit ends the process, so the return below is reached only when there was no
        	// activity.
        	System.exit(0);
        }
		return "Status=OK";		
	}
	
	/**
	 * From here on, fire_event(Intent) hands intents straight to the new RequestManager instead of
	 * queuing them. The battery and work plan monitors start only at this point.
	 */
	private String onClientReady() {
		client_is_ready = true;
		Logger.logTrace(LOG_NS, "onClientReady ...");		
		requestMgr = new RequestManager(activity);
        requestMgr.start();
        
        startBatteryMonitor();
        startWorkPlanMessageMonitor();
		return "Status=OK";		
	}
	
	/**
	 * A missing key stores null, which makes hasLoggedIn(fleet, driver, pass) false.
	 */
	private void onLoginCompleted(Map<String, String> dict)
	{
		fleet = dict.get("Fleet");
	    driver = dict.get("Driver");
	    password = dict.get("Password");
	    is_logged_in = true;
	}
	
	private void onLogoutCompleted() {
		fleet = "";
	    driver = "";
	    password = "";
	    is_logged_in = false;
	}
	
	/**
	 * DaemonPort must be present and numeric. Otherwise Integer.parseInt throws out of call()
	 * after daemon_ip has already been overwritten.
	 */
	private void setDaemonParams(Map<String, String> dict)
	{
		daemon_ip = dict.get("DaemonIP");
	    daemon_port = Integer.parseInt(dict.get("DaemonPort"));
	}
	
	private String getLocationServiceStatus() {
		return (gpsProvider != null)?gpsProvider.getLocationServiceStatus():"";
	}


    /**
     * Replies use the key ErrorMessage rather than Error. A request without a "url" entry gets
     * "Status=NotOK\nErrorMessage=Missing URL"; a valid one is opened with ACTION_VIEW from the
     * activity.
     */
    private  String launchWebApp(Map<String, String> dict) {
        String result;
        String url = dict.get("url");
        if (url == null) {
            result = "Status=NotOK\nErrorMessage=Missing URL";
        }
        else if (!URLUtil.isValidUrl(url)) {
            result = "Status=NotOK\nErrorMessage=Invalid URL";
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            result = "Status=OK";
        }
        return result;
    }
    
    void startBatteryMonitor() {
        Logger.logTrace(LOG_NS, "Start BatteryMonitor ...");
        batteryMonitor = new BatteryMonitor(context);
        batteryMonitor.start();
    }
    
    void stopBatteryMonitor() {
        Logger.logTrace(LOG_NS, "Stop BatteryMonitor ...");
        if (batteryMonitor != null) {
        	batteryMonitor.stop();
        }
    }
    
    void startWorkPlanMessageMonitor() {
        Logger.logTrace(LOG_NS, "Start WorkPlanMessageMonitor ...");
        workPlanMessageMonitor = new WorkPlanMessageMonitor(context);
        workPlanMessageMonitor.start();
    }
    
    void stopWorkPlanMessageMonitor() {
        Logger.logTrace(LOG_NS, "Stop WorkPlanMessageMonitor ...");
        if (workPlanMessageMonitor != null) {
        	workPlanMessageMonitor.stop();
        }
    }

   
    void stopRequestManager() {
    	if (requestMgr != null) {
    		requestMgr.shutdown();
    	}
    	
    }
    
    void stopServiceManager() {
    	if (serviceMgr != null) {
    		serviceMgr.shutdown();
    	}
    	
    }

    /**
     * Returns an empty string before OnClientReady starts the monitor.
     */
    String getBatteryStatus() {
    	Logger.logTrace(LOG_NS, "GetBatteryStatus ...");
    	return (batteryMonitor != null)?batteryMonitor.getBatteryStatus():"";
    }

    /**
     * A relative path with no leading slash; for package "a.b" it gives "Android/data/a.b/files".
     * getStorages appends it to an SD card root, and getSDCardPath searches for it.
     */
    String getAppDataPath()     {
        // {internal storage}/Android/data/{application_package}/files/...
    	return "Android/data/" + context.getPackageName() + "/files";
    }
    
    String getPackageName() {
    	return context.getPackageName();
    }
    
    /**
     * The first line is the primary external files directory. A second line is added when an SD
     * card root is found: root "/storage/card" gives "/storage/card/Android/data/a.b/files".
     */
    String getStorages() {
        String result = context.getExternalFilesDir(null).getAbsolutePath();
        String extSDCard = getExtSdCardPath();
        if (!extSDCard.equals("")) {
            result += "\n" + extSDCard + "/" + getAppDataPath();
        }
        return result;
    }
    
    /**
     * Tries the getExternalFilesDirs lookup first and falls back to scanning /mnt only when it
     * yields an empty string.
     */
    String getExtSdCardPath() {
        String path = getSDCardPath();
        if (path.equals("")) {
            path = getSDCardWithLegacyMethod();
        }
        return path;
    }
    
    /**
     * 1024*1024*1024 is 1073741824 bytes and fits in an int. When several directories qualify, the
     * listing order picks the winner.
     */
    String getSDCardWithLegacyMethod() {
        String correctRemovablePath = "";
        // Take the first readable directory under /mnt, other than /mnt/sdcard, larger than 1 GB
        File fileList[] = new File("/mnt").listFiles();
        // null when /mnt cannot be listed
        for(int i=0;fileList != null && i<fileList.length;i++)
        {
            if (fileList[i].isDirectory() && fileList[i].canRead()) {           	
                if( !fileList[i].getPath().equals("/mnt/sdcard") && fileList[i].getTotalSpace() > 1024*1024*1024) {
                	correctRemovablePath = fileList[i].getPath();
                	break;
                }
            }
        }
        return correctRemovablePath;
    }
    
    /**
     * On API 19 and later, the second entry of getExternalFilesDirs is taken as removable storage
     * and cut at the app-relative path. "/storage/card/Android/data/a.b/files" becomes
     * "/storage/card/", keeping the trailing slash.
     */
    private String getSDCardPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] paths = context.getExternalFilesDirs(null);
            if (paths.length > 1) {
            	final File file = paths[1];
            	if (file != null && file.isDirectory() && file.getAbsolutePath() != null) {
            		String path = paths[1].getAbsolutePath();
            		int pos = path.indexOf(getAppDataPath());
            		if (pos >= 0) {
            			path = path.substring(0, pos);
            		}
            		return path;
            	}
            }
        }

        return "";
    }

    /**
     * Replies with an empty string when Path does not name a directory. The reply goes to Log.d
     * rather than Logger.
     */
    String getDiskInfo(Map<String, String> dict) {
        String result = "";
    	String path = dict.get("Path");
		File file = new File(path);    	
    	if (file.isDirectory()) {
    		result = "TotalSpace=" + Long.toString(file.getTotalSpace()) + "\n";
    		result += "FreeSpace=" + Long.toString(file.getFreeSpace()) + "\n";
    		result += "UsableSpace=" + Long.toString(file.getUsableSpace());
    	}
    	Log.d("Qt", result);
    	return result;
    }
    
    /**
     * Only a Status of "OK", in any case, marks data installed and notifies a running
     * RequestManager; anything else, including a missing Status, clears the flag. The reply is
     * always empty.
     */
    String setDataStatus(Map<String, String> dict) {
    	String status = dict.get("Status");
    	if (status != null && status.equalsIgnoreCase("OK")) {
    		Logger.logTrace(LOG_NS, "Data has been installed");
    		data_is_installed = true;
            if (requestMgr != null) {
            	requestMgr.on_data_is_ready();
            }                
    	}
    	else {
    		Logger.logTrace(LOG_NS, "Data has not been installed"); 
            data_is_installed = false;
    	}

    	return "";
    }
    
    /**
     * SINGLE_TOP reuses an instance already on top. NEW_TASK is needed because the start goes
     * through a context rather than an activity.
     */
    String bringToForeground() {
    	if (context != null) { 
            Logger.logTrace(LOG_NS, "bringToForeground");
    		Intent intent = new Intent(context, NavigationActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
    	}
    	return "";
    }
    
    String getSettingShowPassword() {
    	// Defaults to 1 when the setting is unset, so the reply is "Status=1" or "Status=0".
    	int value = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 1);
		return "Status=" + Integer.toString(value);
    }
    
    String launchWorkPlan() {
    	String result = "Status=NotInstalled";
    	Intent launch = context.getPackageManager().getLaunchIntentForPackage(WorkPlanPackageName);
    	if(launch!=null) {
    		context.startActivity(launch);
    		result = "Status=OK";
    	}
        return result;
    }
    
    /**
     * Installation is detected through a launch intent, so a package without a launcher activity
     * counts as not installed.
     */
    private String isPackageInstalled(String pkg_name) {
    	Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg_name);
    	return (launchIntent != null)?"Status=Installed":"Status=NotInstalled";
    }
    
    /**
     * Static, and reads the static context, so it must run while context is set.
     */
    public static boolean isPMobile() {
    	Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(PMobilePackageName);
    	return launchIntent != null;
    }
    
    /**
     * The reply has four lines, with no newline after IsLowMemory; it is empty once context is
     * cleared.
     */
    private String get_memory_info()
    {
    	String result = "";
    	if (context != null) { 
    		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    		if (am != null) {
    			ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
    			am.getMemoryInfo(meminfo);
    			result += "AvailMem=" + Long.toString(meminfo.availMem) + "\n";
    			result += "TotalMem=" + Long.toString(meminfo.totalMem) + "\n";
    			result += "LowMemoryThreshold=" + Long.toString(meminfo.threshold) + "\n";
    			result += "IsLowMemory=" + ((meminfo.lowMemory)?"true":"false");
    		}    		
    	}
    	return result;
    }
}
