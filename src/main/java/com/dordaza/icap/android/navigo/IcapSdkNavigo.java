/*
 * Receives messages from the ICAP service whose name is given in IcapSdkNavigoConstants and passes
 * their contents on to the registered listeners. It also sends Navigo request blobs back to that
 * service. The IcapSdkBase superclass delivers each incoming message to onReceiveMessage, which
 * picks one private handler by the message name. Each handler reads its fields, keeps the latest
 * value in a field that a getter exposes, and then calls the matching Listener method on every
 * registered listener. The listener list comes from getListeners() and is locked while it is
 * walked.
 */
package com.dordaza.icap.android.navigo;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dordaza.icap.android.IcapSdkBase;
import com.dordaza.icap.android.IcapSdkException;
import com.dordaza.icap.android.IcapSdkMessage;

import java.util.List;

public final class IcapSdkNavigo extends IcapSdkBase {
	private static final String TAG = "IcapSdkNavigo";

	/**
	 * Callbacks that onReceiveMessage and onConnectionSevered fire; each method matches one
	 * incoming message name, except onServiceDisconnect, which follows a lost connection.
	 */
	public interface Listener {
		void onSetOdometer(String odometer);
		
		void onSetRTS(String rtsInfo);
		
		void onSetLogin(String loginInfo);
		
		void onSetLogout(String logoutInfo);

		void onFormShown(int penpalId, String formName);

		void onFormHidden(int penpalId, String formName);

		void onExit();

		void onRegistrationComplete();

		void onServiceDisconnect();
		
		void onSetResponse(int responseCode, byte[] responseBlob);
	}
	
	/** The String XML for the Odometer */
	private String odometer;
	
	/** The String XML for the Route to Stop Data */
	private String rtsXml;
	
	/** The String XML for the Login Data*/
	private String loginXml;
	
	/** The String XML for the Logout Data*/
	private String logoutXml;

	/** Response Code for Navigo Request */
	private int responseCode;

	/** the byte array used for the navigo blob messages */
	private byte[] responseBlob;
	
	/**
	 * Every constructor binds to the same service name and registers with the same penpal id; the
	 * only difference is how the first listeners are supplied.
	 */
	public IcapSdkNavigo(Context context) {
		super(context, IcapSdkNavigoConstants.ICAP_SERVICE_NAME, IcapSdkNavigoConstants.Navigo_PENPAL_ID);
	}
	
	public IcapSdkNavigo(Context context, Listener listener) {
		super(context, IcapSdkNavigoConstants.ICAP_SERVICE_NAME, IcapSdkNavigoConstants.Navigo_PENPAL_ID, listener);
	}
	
	public IcapSdkNavigo(Context context, List<Listener> listeners) {
		super(context, IcapSdkNavigoConstants.ICAP_SERVICE_NAME, IcapSdkNavigoConstants.Navigo_PENPAL_ID, listeners);
	}

	/**
	 * This handler has no try block, so an exception thrown by a listener leaves onReceiveMessage
	 * and reaches its caller.
	 */
	private void onExit() {
		List listeners = super.getListeners();
		// The loop runs while holding the list's own lock, so code that adds or removes listeners
		// under the same lock cannot change the list in the middle of the loop.
		synchronized (listeners) {
			for (Listener listener : (List<Listener>) listeners) {
				listener.onExit();
			}
		}
	}

	/**
	 * The penpal id comes from the message, not from this object's id, so listeners are told which
	 * penpal's form was hidden.
	 */
	private void onFormHidden(IcapSdkMessage icapSdkAction) {
		try {
			int penpalId = icapSdkAction.getInt32(IcapSdkNavigoConstants.PNet_IcapSdk_Action_Forms_PenpalId);
			String formName = icapSdkAction.getString(IcapSdkNavigoConstants.PNet_IcapSdk_Action_Forms_FormName);
	
			List listeners = super.getListeners();
			synchronized (listeners) {
				for (Listener listener : (List<Listener>) listeners) {
	
					listener.onFormHidden(penpalId, formName);
				}
			}
		} catch(Exception e) {
			// A missing field and an exception thrown by a listener both end up here; they are
			// only logged, so the remaining listeners are skipped.
			Log.e(TAG, "Error Parsing onFormHidden: " + e.getLocalizedMessage());
		}
	}

	private void onFormShown(IcapSdkMessage icapSdkAction) {
		try {
			int penpalId = icapSdkAction.getInt32(IcapSdkNavigoConstants.PNet_IcapSdk_Action_Forms_PenpalId);
			String formName = icapSdkAction.getString(IcapSdkNavigoConstants.PNet_IcapSdk_Action_Forms_FormName);
			
			List listeners = super.getListeners();
			synchronized (listeners) {
				for (Listener listener : (List<Listener>) listeners) {
					listener.onFormShown(penpalId, formName);
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "Error Parsing onFormShown: " + e.getLocalizedMessage());
		}
	}

	private void onRegistrationComplete() {
		List listeners = super.getListeners();
		synchronized (listeners) {
			for (Listener listener : (List<Listener>) listeners) {
				listener.onRegistrationComplete();
			}
		}
	}

	/**
	 * loginXml is set before the listeners run, so getLoginXml already returns the new value
	 * inside a callback.
	 */
	private void onSetLogin(IcapSdkMessage icapSdkAction) {
		Log.v(TAG, "onSetLogin(IcapSdkMessage)");
		try {
			loginXml = icapSdkAction.getString(IcapSdkNavigoConstants.KEY_XML);

			List listeners = super.getListeners();
			synchronized (listeners) {
				for (Listener listener : (List<Listener>) listeners) {
					listener.onSetLogin(loginXml);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error Parsing Login Data: "	+ e.getLocalizedMessage());
		}
	}
	
	/**
	 * Reads the same XML key as login, and logs a failure with the same "Login Data" text.
	 */
	private void onSetLogout(IcapSdkMessage icapSdkAction) {
		Log.v(TAG, "onSetLogout(IcapSdkMessage)");
		try {
			logoutXml = icapSdkAction.getString(IcapSdkNavigoConstants.KEY_XML);

			List listeners = super.getListeners();
			synchronized (listeners) {
				for (Listener listener : (List<Listener>) listeners) {
					listener.onSetLogout(logoutXml);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error Parsing Login Data: "	+ e.getLocalizedMessage());
		}
	}
	
	/**
	 * The odometer arrives as a string under its own key, not as XML, and is passed on unchanged.
	 */
	private void onSetOdometer(IcapSdkMessage icapSdkAction) {
		Log.v(TAG, "onSetOdometer(IcapSdkMessage)");
		try {
			odometer = icapSdkAction
					.getString(IcapSdkNavigoConstants.KEY_ODOMETER);
	
			List listeners = super.getListeners();
			synchronized (listeners) {
				for (Listener listener : (List<Listener>) listeners) {
					listener.onSetOdometer(odometer);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error Parsing Odometer Data: " + e.getLocalizedMessage());
		}
	}
	
	private void onSetRTS(IcapSdkMessage icapSdkAction) {
		Log.v(TAG, "onSetRTS(IcapSdkMessage)");
		try {
			//Update the current Route To Stop information
			rtsXml = icapSdkAction.getString(IcapSdkNavigoConstants.KEY_XML);
	
			List listeners = super.getListeners();
			synchronized (listeners) {
				for (Listener listener : (List<Listener>) listeners) {
					listener.onSetRTS(rtsXml);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error Parsing Route to Stop Data: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Steps run in a fixed order: decode the blob, then read the code, then notify. If the code is
	 * missing, responseBlob is already updated but responseCode keeps its old value and no
	 * listener is called.
	 */
	private void onSetResponseBlob(IcapSdkMessage icapSdkAction) {
		Log.v(TAG, "onSetResponseBlob(IcapSdkMessage)");
		try {
			String encodedBlob = icapSdkAction.getString(IcapSdkNavigoConstants.KEY_BLOB);
			// The blob travels as Base64 text, so it is decoded back into the raw bytes that
			// navigoRequest encoded on the way out.
			this.responseBlob = Base64.decode(encodedBlob, Base64.DEFAULT);
			this.responseCode = icapSdkAction.getInt32(IcapSdkNavigoConstants.KEY_RESPONSECODE);
		
			List listeners = super.getListeners();
			synchronized (listeners) {
				for (Listener listener : (List<Listener>) listeners) {
					listener.onSetResponse(responseCode, responseBlob);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error parsing response blob: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Getters return the value from the last message of that kind; until then the strings and blob
	 * are null and the code is 0.
	 */
	public String getLoginXml() {
		return loginXml;
	}
	
	public String getLogoutXml() {
		return logoutXml;
	}
	
	public String getOdometer() {
		return odometer;
	}
	
	public int getReponseCode() {
		return responseCode;
	}
	
	public byte[] getReposneBlob() {
		return responseBlob;
	}
	
	public String getRtsXml() {
		return rtsXml;
	}
	
	/**
	 * Encodes the bytes as Base64 text and sends them under a key equal to the action name
	 * ACTION_NAVIGOREQUEST.
	 */
	public void navigoRequest(byte[] blobData) {
		Log.v(TAG, "navigoRequest(byte[] blobData)");
		try{
			IcapSdkMessage message = new IcapSdkMessage(IcapSdkNavigoConstants.ACTION_NAVIGOREQUEST);
			String blobString = Base64.encodeToString(blobData, Base64.DEFAULT);
			Log.v(TAG, "navigoRequest - Sending Blob as string: " + blobString);
			message.setString(IcapSdkNavigoConstants.ACTION_NAVIGOREQUEST, blobString);
			
			// With no messenger, the exception thrown here is caught just below and only logged,
			// so callers get no error.
			if (super.messenger == null){
				
				throw new IcapSdkException("Attempting to reference a null messenger instance.");
			} else {
				super.messenger.send(message);
			}
		} catch (IcapSdkException e) {
			Log.e(TAG, "Unable to send Navigo Request: " + e.getMessage());
		}
	}
	
	/**
	 * Runs when the base class reports the service connection was lost, and tells each listener
	 * through onServiceDisconnect.
	 */
	@Override
	protected void onConnectionSevered() {
		List listeners = super.getListeners();
		synchronized (listeners) {
			for (Listener listener: (List<Listener>) listeners) {
				listener.onServiceDisconnect();
			}
		}
	}
	
	/**
	 * Names are compared one by one and the first match wins; a name with no handler is only
	 * logged.
	 */
	@Override
	protected void onReceiveMessage(IcapSdkMessage message) {
		Log.v(TAG, "onReceiveMessage(IcapSdkMessage): " + "name=\"" + message.getName() + "\"");
		
		String name = message.getName();
		
		// Compared in order, and the first match wins.
		if (name.equals(IcapSdkNavigoConstants.PNET_ACTION_REGISTRATION_COMPLETE)){
			onRegistrationComplete();
		} else if (name.equals(IcapSdkNavigoConstants.ACTION_FORMSHOWN)) {
			onFormShown(message);
		} else if (name.equals(IcapSdkNavigoConstants.ACTION_FORMHIDDEN)) {
			onFormHidden(message);
		} else if (name.equals(IcapSdkNavigoConstants.PNET_ACTION_EXIT)) {
			onExit();
		} else if (name.equals(IcapSdkNavigoConstants.DATA_ODOMETER)) {
			onSetOdometer(message);
		} else if (name.equals(IcapSdkNavigoConstants.DATA_RTS)) {
			onSetRTS(message);
		} else if (name.equals(IcapSdkNavigoConstants.ACTION_LOGIN)) {
			onSetLogin(message);
		} else if (name.equals(IcapSdkNavigoConstants.ACTION_LOGOUT)) {
			onSetLogout(message);
		} else if (name.equals(IcapSdkNavigoConstants.ACTION_BLOBTONAVIGO)) {
			onSetResponseBlob(message);
		} else {
			Log.e(TAG, "Unknown message received: " + "name=\"" + name
					+ "\"");
		}
	}
}
