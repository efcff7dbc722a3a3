/*
 * Callback interface for receiving IcapSdkMessage objects and learning that the connection was
 * severed.
 */
package com.dordaza.icap.android;

public interface IcapSdkMessageHandler {
	public void handleMessage(IcapSdkMessage message);
	public void connectionSevered();
}
