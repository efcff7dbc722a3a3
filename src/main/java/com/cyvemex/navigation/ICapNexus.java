package com.cyvemex.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dordaza.icap.android.navigo.IcapSdkNavigo;

public class ICapNexus implements IcapSdkNavigo.Listener{
	private static String odometer = "";
	private static Object lock = new Object();
	private static IcapSdkNavigo icapSdk = null;
	private static String xml_request_header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?> <!DOCTYPE Navigo> <Navigo>";
	private static String xml_request_footer = "</Navigo>";
	private static String LOG_NS = "icap";
	private ICapTransactionManager transactionManager = null;
	private Context context = null;
	// Set by the service callbacks and read by the transaction threads
	private volatile boolean isConnected = false;

	public ICapNexus(Context context){
		this.context = context;
		icapSdk = new IcapSdkNavigo(context);
		icapSdk.registerListener(this);
		transactionManager = new ICapTransactionManager(this);
		transactionManager.start();
	}
	
	public static String getOdometer(){
		synchronized(lock){
			return odometer;
		}
	}
	
	/**
	 * This method is invoked after a form has been shown on the Mobile device.
	 * @param pFormId (int) arbitrary id of the form
	 * @param pFormName (String) arbitrary name of the form
	 */
	@Override
	public void onFormShown(int pFormId, String pFormName){
		Logger.logTrace(LOG_NS, "onFormShown.  formName: " + pFormName);
	}
	/**
	 * This method is invoked after a form has been closed on the Mobile device. 
	 * @param pFormId (int) arbitrary id of the form
	 * @param pFormName (String) arbitrary name of the form
	 */
	@Override
	public void onFormHidden(int pFormId, String pFormName){
		Logger.logTrace(LOG_NS, "onFormHidden.  formName: " + pFormName);
	}
	
	/**
	 * Called when this application is exiting (ala exit button) 
	 */
	@Override
	public void onExit(){
		// PMobile is exiting
		// Send this information to server
		Logger.logTrace(LOG_NS, "onExit");
		sendRequest(xml_request_header + "<Shutdown><Process>All</Process></Shutdown>" + xml_request_footer);
		icapSdk.close();
	}
	
	/**
	 * Called when bind operation was successful
	 */
	@Override
	public void onRegistrationComplete(){
		// We can now talk to PMobile.
		Logger.logTrace(LOG_NS, "onRegistrationComplete.");
		isConnected = true;
	}
	
	/**
	 * Called then service connection is dropped
	 */
	@Override
	public void onServiceDisconnect(){
		Logger.logTrace(LOG_NS, "onServiceDisconnect.");
		isConnected = false;
	}
	
	/**
	 * Set odometer
	 * @param odometer (String) odometer
	 */
	@Override
	public void onSetOdometer(String odometer){
		Logger.logTrace(LOG_NS,"odometer: " + odometer);
		synchronized(lock){
			ICapNexus.odometer = odometer;
		}
	}	
	
	/**
	 * Called when there was a successful login operation on the Mobile device
	 * @param request (String)
	 */
	@Override
	public void onSetLogin(String request){
		Logger.logTrace(LOG_NS, "onSetLogin: " + RequestManager.hidePassword(request));
		// Send this information to server
		sendRequest(request);
	}
	
	/**
	 * Called when there was a successful logout operation on the Mobile device
	 * @param request (String)
	 */
	@Override
	public void onSetLogout(String request){
		Logger.logTrace(LOG_NS,"onSetLogout: " + request);
		// Send this informatiion to server
		sendRequest(request);
	}
	
	/**
	 * Called when message status list may have changed
	 * @param request (String)
	 */
	@Override
	public void onSetRTS(String request){
		Logger.logTrace(LOG_NS,"onSetRTS: " + request);
		sendRequest(request);
	}
	
	/**
	 * Callback invoked by the NaviGo wrapper for any
	 * command from NaviGo that requires a response
	 * @param responseCode int (network error code)
	 * @param response byte[] (compressed response data)
	 */ 
	@Override
	public void onSetResponse(int responseCode, byte[] response) {
		Logger.logTrace(LOG_NS,"[NaviGo] onSetResponse,  responseCode: " + Integer.toString(responseCode));
		
		if(responseCode != 99){
			try{
				byte[] decompressedResponse = GZipDecompressor.decompress(response);
				Logger.logTrace(LOG_NS,"decompressedResponse:" + new String(decompressedResponse));
				transactionManager.OnIncomingResponse(responseCode, decompressedResponse);
			}catch(Exception ex){
				Logger.logError(LOG_NS,"Failed to decompress the response, error:" + ex.getMessage());
			}
		}else{
			Logger.logError(LOG_NS, "Data is too large, PMobile cannot forward the data to NaviGo");
		}
    	Logger.logTrace(LOG_NS, "[NaviGo] onSetResponse - done");
	}	
	
	private void launchNavigation(){
    	PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage("com.cyvemex.navigation");
    	context.startActivity(intent);
	}

	private void sendRequest(String request){
		Logger.logTrace(LOG_NS, "Send ICAP request, request:" + RequestManager.hidePassword(request));
		
    	 // Bring NaviGo to foreground to process the request
		if(request != null && request.indexOf("Foreground") > 0){
			Logger.logTrace(LOG_NS, "Bring NaviGo to foreground");
			launchNavigation();
		}
		
        Intent intent = new Intent();
    	intent.putExtra("command", "icapRequest");
        intent.putExtra("request", request);
		Logger.logTrace(LOG_NS, "fire event ...");
        NavigationNexus.fire_event(intent);
	}
	
	public boolean isConnectedToPMobile(){
		return isConnected;
	}
	
	public void ConnectToPMobile(){
		if(!isConnected){
			try{
				Logger.logTrace(LOG_NS, "Connect to PMobile ...");
				icapSdk.open();
			}catch (Exception eX){
				Logger.logTrace(LOG_NS, "Could not connect to PMobile, error:" + eX.toString());
			}	
		}
	}
	
	public void SendNaviGoRequestToPMobile(byte[] request) {
		if (icapSdk != null){
			icapSdk.navigoRequest(request);
		}
	}

	public static void onAppHidden() {
		if(icapSdk != null){
			Logger.logTrace(LOG_NS, "onAppHidden ...");
			icapSdk.hidingApp();
		}
	}
}
