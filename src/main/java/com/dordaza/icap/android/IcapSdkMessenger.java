package com.dordaza.icap.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

/**
 * Two halves that open and close together: Transmitter binds to the ICAP service to send, and
 * Receiver runs a background thread that receives replies. Sending works only between
 * onServiceConnected and a disconnect or close.
 */
public class IcapSdkMessenger {	
	private static final String TAG = "IcapSdkMessenger";
	
	/** The name of the background thread to receive responses on */
	private static final String HANDLER_THREAD_NAME = "IcapSdkMessengerHandler";
	
	/** Android Context */
	private Context context;
	
	/** The Name of the Service bound by the Transmitter to send a message to the ICAP */
	private String serviceName;
	
	/** Messenger instance which sends messages to the ICAP */
	Messenger messenger;

	/** This handler handles sending messages to the ICAP */
	private Transmitter transmitter;
	
	/** This handler handles receiving messages from the ICAP */
	private Receiver receiver;

	/** The messenger instance provided to the ICAP as a "reply to" address */
	private Messenger replyToMessenger;
	
	/** The background thread which receives response messages from the ICAP */
	private HandlerThread handlerThread;
	
	/** The Message Handler Class which does something with the incoming messages */
	IcapSdkMessageHandler clientHandler;
	
	/** used to hold Penpal ID */
	private int mPenpalId = -1;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * 		The Android application context.
	 * @param serviceName
	 * 		The name of the service to bind.
	 * @param clientHandler
	 * 		Usually an extension of the {@link IcapSdkBase} object, specifies the way incoming messages should be handled.
	 */
	IcapSdkMessenger(Context context, String serviceName, IcapSdkMessageHandler clientHandler) {
		this.context = context;
		this.serviceName = serviceName;
		this.clientHandler = clientHandler;
		
		receiver = new Receiver();
		transmitter = new Transmitter();
	}
	
	/**
	 * These callbacks follow the bindService call in Transmitter.open. messenger stays null until
	 * onServiceConnected, so send throws before then.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		/***
		 * This is where we get the messenger "hookup" from the ICAP.
		 * 
		 * From this point on, we are capable of sending messages back to the ICAP.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(TAG, "onServiceConnected(ComponentName, IBinder)");
			messenger = new Messenger(service);
			// Must follow the messenger assignment above, because send throws while messenger is
			// null.
			registerWithIcap();
		}

		/***
		 * This is how we find out that the service has become disconnected
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(TAG, "onServiceDisconnected(" + ComponentName.class.toString() + ")");
			// Runs before messenger is cleared. Both halves are closed, so the client must call
			// open again to reconnect.
			unexpectedServiceDisconnect();
			messenger = null;
		}
		
	};
	
	final void registerWithIcap() {
		IcapSdkMessage message = new IcapSdkMessage(IcapSdkConstants.PNET_ACTION_REGISTER);
		// open stores the id before binding, so this carries the id given to open rather than the
		// initial -1.
		message.setUInt32(IcapSdkConstants.JSON_PENPAL_ID, mPenpalId);
		send(message);
	}
	
	/**
	 * Unlike close, this also tells clientHandler that the connection is gone.
	 */
	final void unexpectedServiceDisconnect() {
		transmitter.close();
		receiver.close();
		
		clientHandler.connectionSevered();
	}
	
	/** Closes the connection and unbinds the services. */
	public void close() {			
		// Each half logs an error instead of throwing when it is already closed, so calling close
		// twice is harmless.
		transmitter.close();
		receiver.close();
		// Unbinding brings no onServiceDisconnected, so send stops here.
		messenger = null;
	}
	
	/**
	 * Has {@link Receiver#open()} been called?
	 * 
	 * @return
	 * 		True if the receiver has been opened
	 */
	public boolean isBoundAsReceiver() {
		return receiver.isBound();
	}
	
	/**
	 * Has {@link Transmitter#open()} been called?
	 * 
	 * @return
	 * 		True if the transmitter has been opened
	 */
	public boolean isBoundAsTransmitter() {
		return transmitter.isBound();
	}
	
	/**
	 * Calls the {@link IcapSdkMessageHandler handleMessage} function designated for this object.  Converts the native Handler type- {@link Message} to the type which is comprehendible by this class's {@link IcapSdkMessageHandler}- {@link IcapSdkMessage}
	 * 
	 * @param message
	 */
	public void onMessageReceived(Message message) {		
		// Runs on the receiver's background thread. A message whose body is not valid JSON is
		// logged and rethrown as an unchecked IcapSdkException on that thread.
		try {
			Log.v(TAG, "onMessageRecieved() arg1: "
					+ message.arg1 + " arg2: " + message.arg2);
			IcapSdkMessage icapSdkMessage = new IcapSdkMessage(message);
			Log.v(TAG, "Received Message Name: " + icapSdkMessage.getName());
			
			this.clientHandler.handleMessage(icapSdkMessage);
			
		} catch (JSONException e) {
			IcapSdkException ex = new IcapSdkException("Exception receiving message: ", e);
			Log.e(TAG, ex.getMessage() + e.toString());
			throw ex;
		}
	}
	
	/**
	 * Opens the handlers to allow for messages to be sent and received.
	 */
	public void open(int penpalId) {
		// Stored before binding because registerWithIcap reads it once the connection arrives.
		mPenpalId = penpalId;
		transmitter.open();
		// The bind only requests a connection, and its callback comes later. That lets the
		// receiver set replyToMessenger before registration normally goes out.
		receiver.open();
	}
	
	/**
	 * 
	 * Packages an {@link IcapSdkMessage} for delivery to the ICAP.
	 * @param message
	 */
	public void send(IcapSdkMessage message) {
		Log.v(TAG, "Attempting to send message");
		// Null before the first connection and after a disconnect.
		if (messenger == null){
			throw new IcapSdkException("Attempting to send message without opening a connection.  Call .open() first.");
		} else {
			try {
				Message androidMessage = message.getMessage();
				// Tells the ICAP where to send replies. It is null when the receiver is not open,
				// and the message then carries no reply address.
				androidMessage.replyTo = replyToMessenger;
				messenger.send(androidMessage);
				Log.v(TAG, "Message sent");
			} catch (RemoteException e) {
				IcapSdkException ex =  new IcapSdkException("Exception sending message", e);
				Log.e(TAG, ex.getMessage() + e.toString());
				throw ex;
			}
		}		
	}

	/**
	 * Bound to handlerThread's looper, so incoming messages are handled off the main thread.
	 */
	class IncomingHandler extends Handler {
	    
	    public IncomingHandler(HandlerThread handlerThread) {
	    	super(handlerThread.getLooper());
		}

	    @Override
	    public void handleMessage(Message msg) {
	    	onMessageReceived(msg);
	    }
	}
	
	/**
	 * isBound is the result of bindService. It stays false when the service could not be bound, so
	 * a later open tries again.
	 */
	private class Transmitter {
		boolean isBound;
		private static final String TAG = "IcapSdkMessenger.Server";

		public Transmitter() {	   
	    }
		
		/**
		 * Opens the Transmitter for sending messages from the client to the Icap service
		 */
		public void open() {
			if (!isBound) {
				Log.v(TAG, "open(" + serviceName + ")");
				Intent intent = new Intent(serviceName);

				isBound = context.bindService(intent, serviceConnection,
					 Context.BIND_AUTO_CREATE);				
			} else {
				Log.e(TAG, "Service: " + serviceName + " : Attempted to reopen " + TAG);
			}
		}		

		/**
		 * Closes the Transmitter that was used for sending messages to the ICAP.
		 */
		public void close() {
			if (isBound) {
				Log.v(TAG, "close(" + serviceName + ")");
				// unbindService is only called when the bind succeeded. Android throws
				// IllegalArgumentException for a connection that is not registered.
				context.unbindService(serviceConnection);
				isBound = false;				
			} else {
				Log.e(TAG, "Attempted to close unopened " + TAG);
			}
		}
		
		/**
		 * Has {@link Transmitter#open()} been called?
		 * 
		 * @return
		 * 		True if the transmitter has been opened
		 */
		public boolean isBound() {
			return isBound;
		}
	}
	
	/**
	 * Binds no service. "Bound" here means the reply thread and replyToMessenger exist.
	 */
	private class Receiver {		
		private IncomingHandler handler;
		private boolean isBound;
		private static final String TAG = "IcapSdkMessenger.Client";

		public Receiver() {			
	    }
		
		/**
		 * Opens the Receiver for receiving messages from the Icap service
		 */
		void open() {
			if (!isBound) {
				Log.v(TAG, "open(" + serviceName + ")");
				
				// Each open starts a fresh thread, because close quits the previous one and a quit
				// looper cannot be restarted.
				handlerThread = new HandlerThread(HANDLER_THREAD_NAME);
				handlerThread.start();
				
				handler = new IncomingHandler(handlerThread);
				replyToMessenger = new Messenger(handler);
				
				isBound = true;
			} else {
				Log.e(TAG, "Service: " + serviceName + " : Attempted to reopen " + TAG);
			}
		}
		
		/**
		 * Closes the Receiver that was used for Receiving messages from the ICAP.
		 */
		void close() {
			if (isBound) {
				Log.v(TAG, "close(" + serviceName + ")");
				isBound = false;
				
				// quit drops messages still queued, so late replies are lost.
				handlerThread.quit();
				handlerThread = null;
				replyToMessenger = null;
			} else {
				Log.e(TAG, "Service: " + serviceName + " : Attempted to close unopened " + TAG);
			}
		}
		
		/**
		 * Has {@link Receiver#open()} been called?
		 * 
		 * @return
		 * 		True if the receiver has been opened
		 */
		public boolean isBound() {
			return isBound;
		}
	}

}
