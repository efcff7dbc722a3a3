/*
 * Base class for SDK clients that exchange messages with a named receiver through an
 * IcapSdkMessenger. Each action method builds an IcapSdkMessage tagged with an action string from
 * IcapSdkConstants, fills in its fields and sends it; an IcapSdkException is logged and swallowed,
 * so callers get no signal that a send failed. Incoming traffic goes the other way: the messenger
 * calls the anonymous handler, which forwards to the abstract onReceiveMessage and
 * onConnectionSevered that subclasses implement. open passes the stored penpal id to the
 * messenger, and close sends an unregister carrying that same id before closing it. A listener
 * list is kept for subclasses, and the register methods lock it on its own monitor.
 */
package com.dordaza.icap.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class IcapSdkBase {
    private static final String TAG = "IcapSdkBase";

    private static final String SDK_VERSION = "ICAP SDK Base v1.3.10";
    /**
     * Static, so the version can be read without building an instance or a messenger.
     */
    public  static String getSdkVersion() { return SDK_VERSION; }

    /**
     * Raw ArrayList, so any object type is accepted and the same listener can appear more than
     * once.
     */
    private final List listeners = new ArrayList();
    /**
     * This instance's id, which open, close and refresh send.
     */
    protected int mPenpalId = -1;

    protected IcapSdkMessenger messenger;

    /**
     * Field initializers run before the constructor body, so this handler already exists when each
     * constructor passes it to the new messenger.
     */
    IcapSdkMessageHandler handler = new IcapSdkMessageHandler() {
        public void handleMessage( IcapSdkMessage message ) {
            onReceiveMessage( message );
        }
        public void connectionSevered() {
            onConnectionSevered();
        }
    };

    /**
     * Called once for each message the messenger hands to the handler.
     */
    protected abstract void onReceiveMessage( IcapSdkMessage message );
    protected abstract void onConnectionSevered();

    /**
     * Sets the id before creating the messenger and leaves the listener list empty.
     */
    protected IcapSdkBase(Context context, String receiver, int penpalId) {
        Log.v( TAG, "IcapSdkBase Created, (" + receiver + ", " + penpalId + ")" );
        mPenpalId = penpalId;
        messenger = new IcapSdkMessenger(context, receiver, handler);
    }

    /**
     * The listener is added without the null check that registerListener applies, so a null passed
     * here is stored.
     */
    protected IcapSdkBase(Context context, String receiver, int penpalId, Object listener) {
        Log.v( TAG, "IcapSdkBase Created, (" + receiver + ", " + penpalId + ")" );
        mPenpalId = penpalId;
        listeners.add( listener );

        messenger = new IcapSdkMessenger(context, receiver, handler);
    }

    /**
     * addAll copies the references, so later changes to the caller's list do not change this one;
     * a null list throws from addAll.
     */
    protected IcapSdkBase(Context context, String receiver, int penpalId, List listeners) {
        Log.v( TAG, "IcapSdkBase Created, (" + receiver + ", " + penpalId + ")" );
        mPenpalId = penpalId;
        this.listeners.addAll( listeners );

        messenger = new IcapSdkMessenger(context, receiver, handler);
    }

    public void open() {
        Log.v( TAG, "IcapSdkBase:open()" );
        // Only IcapSdkException is caught; any other runtime exception from the messenger reaches
        // the caller.
        try {
            messenger.open(mPenpalId);
        } catch (IcapSdkException ex) {
            Log.e(TAG, "Exception: unable to open: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Unregister is sent before the messenger closes. The messenger closes even if send throws.
     */
    public void close() {
        Log.v( TAG, "close()" );
        try {
            IcapSdkMessage message = new IcapSdkMessage( IcapSdkConstants.PNET_ACTION_UNREGISTER );
            message.setUInt32(IcapSdkConstants.JSON_PENPAL_ID, mPenpalId);
            messenger.send(message);
        }
        catch (IcapSdkException ex) {
            Log.e(TAG, "Unable to close: " + ex.getMessage());
        }
        finally {
            messenger.close();
        }
    }

    /**
     * Same fields as the unregister message in close, but the messenger stays open afterwards.
     */
    public void refresh() {
        Log.v( TAG, "refresh()" );
        try {
            IcapSdkMessage message = new IcapSdkMessage( IcapSdkConstants.PNET_ACTION_REFRESH );
            message.setUInt32(IcapSdkConstants.JSON_PENPAL_ID, mPenpalId);
            messenger.send(message);
        }
        catch (IcapSdkException ex) {
            Log.e(TAG, "Unable to refresh: " + ex.getMessage());
        }
    }

    /**
     * The message carries only its action string and no id.
     */
    public void doDataCall() {
        Log.v( TAG, "doDataCall()" );
        try {
            IcapSdkMessage message = new IcapSdkMessage( IcapSdkConstants.PNET_ACTION_DATACALL );
            messenger.send(message);
        }
        catch (IcapSdkException ex) {
            Log.e(TAG, "Unable to do Unicast: " + ex.getMessage());
        }
    }

    /**
     * Uses the caller's penpalId rather than mPenpalId, so a form belonging to another id can be
     * named; the key is the same "PenpalId" string as JSON_PENPAL_ID.
     */
    public void hideForm( int penpalId, String formName ) {
        Log.v( TAG, "hideFormExternal(" + penpalId + ", " + formName + ")" );
        try {
            IcapSdkMessage message = new IcapSdkMessage( IcapSdkConstants.PNET_ACTION_HIDEFORM );
            message.setUInt32(IcapSdkConstants.PNet_IcapSdk_Action_Forms_PenpalId, penpalId);
            message.setString(IcapSdkConstants.PNet_IcapSdk_Action_Forms_FormName, formName);
            messenger.send(message);
        }
        catch (IcapSdkException ex) {
            Log.e(TAG, "Unable to hideForm: " + ex.getMessage());
        }
    }

    public void hidingApp() {
        Log.v( TAG, "hidingApp()" );
        try {
            IcapSdkMessage message = new IcapSdkMessage( IcapSdkConstants.PNET_ACTION_HIDINGAPP );
            messenger.send(message);
        }
        catch (IcapSdkException ex) {
            Log.e(TAG, "Unable to do hidingApp: " + ex.getMessage());
        }
    }

    /**
     * The level is written as a signed Int32, whereas ids and priority go through setUInt32.
     */
    public void icapLog( int logLevel, String logMessage ) {
        Log.v( TAG, "icapLog(" + logLevel + ", " + logMessage + ")" );
        try {
            IcapSdkMessage message = new IcapSdkMessage( IcapSdkConstants.PNET_ACTION_ICAP_LOG );
            message.setInt32(IcapSdkConstants.JSON_LOG_LEVEL, logLevel);
            message.setString(IcapSdkConstants.JSON_LOG_MESSAGE, logMessage);
            messenger.send(message);
        }
        catch (IcapSdkException ex) {
            Log.e(TAG, "Unable to send ICAP log: " + ex.getMessage());
        }
    }

    /**
     * Same fields as hideForm, plus the priority.
     */
    public void showForm( int penpalId, String formName, int priority ) {
        Log.v( TAG, "showFormExternal(" + penpalId + ", " + formName + ", " + priority + ")" );
        try {
            IcapSdkMessage message = new IcapSdkMessage( IcapSdkConstants.PNET_ACTION_SHOWFORM );
            message.setUInt32(IcapSdkConstants.PNet_IcapSdk_Action_Forms_PenpalId, penpalId);
            message.setString(IcapSdkConstants.PNet_IcapSdk_Action_Forms_FormName, formName);
            message.setUInt32(IcapSdkConstants.PNet_IcapSdk_Action_Forms_Priority, priority);
            messenger.send(message);
        }
        catch (IcapSdkException ex) {
            Log.e(TAG, "Unable to showForm: " + ex.getMessage());
        }
    }

    /**
     * A null listener is ignored; the add runs under the list's own lock.
     */
    public final void registerListener(Object listener) {
        if( null != listener ) {
            Log.v( TAG, "registerListener(T)" );
            synchronized( listeners ) {
                listeners.add( listener );
            }
        }
    }

    /**
     * remove drops only the first equal entry, so a listener registered twice stays registered
     * after one call and needs two.
     */
    public final void unregisterListener( Object listener ) {
        if( null != listener ) {
            Log.v( TAG, "unregisterListener(T)" );
            synchronized( listeners ) {
                listeners.remove( listener );
            }
        }
    }

    public final void registerListeners(List listeners) {
        if( null != listeners ) {
            Log.v( TAG, "registerListeners(List<T>)" );
            synchronized( this.listeners ) {
                this.listeners.addAll( listeners );
            }
        }
    }

    /**
     * removeAll drops every occurrence of each element in the given list, unlike
     * unregisterListener.
     */
    public final void unregisterListeners( List listeners ) {
        if( null != listeners ) {
            Log.v( TAG, "unregisterListener(List<T>)" );
            synchronized( this.listeners ) {
                this.listeners.removeAll( listeners );
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy, so edits made through it change the
     * registrations; the register methods lock on this same object.
     */
    public List getListeners() {
        return listeners;
    }
}
