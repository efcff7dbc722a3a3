package com.dordaza.icap.android.navigo;

import com.dordaza.icap.android.IcapSdkConstants;

/**
 * Inherits the shared SDK constants and adds the Navigo service name, penpal id, message names and
 * field keys.
 */
public class IcapSdkNavigoConstants extends IcapSdkConstants {
	
	/** The name of the Service for the Navigo ICAP */
	public static final String ICAP_SERVICE_NAME = "com.peoplenet.icapBridge.NavigoBind";
	
	/** PenPal Id for the Navigo ICAP. */
	public static final int Navigo_PENPAL_ID = 254820709;
	
	/** Contains the odometer data of the Navigo device*/
	public static final String DATA_ODOMETER = "PNet.IcapSdk.Data.Odometer";
	
	/** Contains the XML for setting the Route to Stop information on the Navigo device*/
	public static final String DATA_RTS = "PNet.IcapSdk.Data.RTS";
	
	/** Incoming action to log in on the Navigo device*/
	public static final String ACTION_LOGIN = "PNet.IcapSdk.Action.Login";
	
	/** Incoming action to log out on the Navigo device*/
	public static final String ACTION_LOGOUT = "PNet.IcapSdk.Action.Logout";
	
	/** Incoming response blob for a Navigo request */
	public static final String ACTION_BLOBTONAVIGO = "PNet.IcapSdk.Action.BlobToNavigo";
	
	/** Outgoing request blob from the Navigo device */
	public static final String ACTION_NAVIGOREQUEST = "PNet.IcapSdk.Action.NavigoRequest";
	
	public static final String ACTION_EXITED = "PNet.IcapSdk.Action.Exited";
	
	/**
	 * Incoming FormHidden messages carry the PenpalId and FormName fields.
	 */
	public static final String ACTION_FORMHIDDEN = "PNet.IcapSdk.Action.FormHidden";
	
	/**
	 * Incoming FormShown messages carry the PenpalId and FormName fields.
	 */
	public static final String ACTION_FORMSHOWN = "PNet.IcapSdk.Action.FormShown";
	
	/** Keyword for the XML Data */
	public static final String KEY_XML = "XML";
	
	/** Keyword for the Odometer Data */
	public static final String KEY_ODOMETER = "Odometer";
	
	/** Keyword for the Blob data */
	public static final String KEY_BLOB = "BLOB";
	
	/** Keyword for the ResponseCode data */
	public static final String KEY_RESPONSECODE = "ResponseCode";
	
}
