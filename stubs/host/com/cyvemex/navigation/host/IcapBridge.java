/*
 * Stand-in for PMobile's ICAP bridge service (in PMobile.Android, not here), which the bundled ICAP
 * SDK binds with the action com.peoplenet.icapBridge.NavigoBind. A Messenger on PMobile's own
 * thread reads each message's IcapSdkMessage (the JSON under "json" in its data bundle), prints it
 * and keeps it in order for tests:
 *   Register      answers RegistrationComplete to the message's replyTo, the app's address;
 *   NavigoRequest its blob is the frame that ICapTransaction read; standing for PMobile's round
 *                 trip to its server, it answers BlobToNavigo with ResponseCode 0 and a BLOB, the
 *                 Base64 of the gzip of "RequestId=<the frame's transaction id>\n<its data>".
 * It also sends PMobile's own messages (Login, Logout, RTS, Odometer, Exit, FormShown, FormHidden)
 * to the app, for tests.
 */
package com.cyvemex.navigation.host;

import android.content.ComponentName;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.cyvemex.navigation.NavService;
import com.dordaza.icap.android.IcapSdkConstants;
import com.dordaza.icap.android.IcapSdkMessage;
import com.dordaza.icap.android.navigo.IcapSdkNavigoConstants;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public final class IcapBridge {
    public static final String ACTION = IcapSdkNavigoConstants.ICAP_SERVICE_NAME;
    public static final ComponentName SERVICE = new ComponentName(Device.PMOBILE, "com.peoplenet.icapBridge.BridgeService");

    private final Messenger messenger;
    private final List<IcapSdkMessage> received = new ArrayList<>();
    private final List<IcapSdkMessage> heldReplies = new ArrayList<>();
    private boolean holdReplies;
    private Messenger app;

    IcapBridge() {
        HandlerThread pmobile = new HandlerThread("PMobile");
        pmobile.start();
        messenger = new Messenger(new Handler(pmobile.getLooper(), this::handle));
    }

    IBinder binder() {
        return messenger.getBinder();
    }

    /** The messages received so far, in order. */
    public List<IcapSdkMessage> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The names of the messages received so far, in order. */
    public List<String> receivedNames() {
        List<String> names = new ArrayList<>();
        for (IcapSdkMessage message : received()) {
            names.add(message.getName());
        }
        return names;
    }

    /** PMobile starts the app's NavService, which connects to this bridge. */
    public ServiceController<NavService> startNavService() {
        return Robolectric.buildService(NavService.class).create().startCommand(0, 1);
    }

    /** PMobile's own message to the app, at the address it registered. */
    public synchronized void send(IcapSdkMessage message) throws RemoteException {
        app.send(message.getMessage());
    }

    /**
     * While held, the answers to NavigoRequests wait, as when PMobile's server is slow; releasing
     * sends those that waited, in order.
     */
    public synchronized void holdReplies(boolean hold) throws RemoteException {
        holdReplies = hold;
        if (!hold) {
            for (IcapSdkMessage reply : heldReplies) {
                send(reply);
            }
            heldReplies.clear();
        }
    }

    private boolean handle(Message message) {
        try {
            System.out.println("bridge " + message.getData().getString(IcapSdkConstants.JSON_FIELD_JSON));
            IcapSdkMessage icap = new IcapSdkMessage(message);
            synchronized (received) {
                received.add(icap);
            }
            synchronized (this) {
                if (icap.getName().equals(IcapSdkConstants.PNET_ACTION_REGISTER)) {
                    app = message.replyTo;
                    send(new IcapSdkMessage(IcapSdkConstants.PNET_ACTION_REGISTRATION_COMPLETE));
                } else if (icap.getName().equals(IcapSdkNavigoConstants.ACTION_NAVIGOREQUEST)) {
                    IcapSdkMessage reply = blobToNavigo(icap);
                    if (holdReplies) {
                        heldReplies.add(reply);
                    } else {
                        send(reply);
                    }
                }
            }
        } catch (JSONException | RemoteException | IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static IcapSdkMessage blobToNavigo(IcapSdkMessage request) throws IOException {
        // The frame: LE length, transaction id, LE compression type, LE length, data.
        ByteBuffer frame = ByteBuffer.wrap(Base64.decode(request.getString(IcapSdkNavigoConstants.ACTION_NAVIGOREQUEST),
                Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
        byte[] transactionId = new byte[frame.getInt()];
        frame.get(transactionId);
        frame.getInt();
        byte[] data = new byte[frame.getInt()];
        frame.get(data);

        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(("RequestId=" + new String(transactionId, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
            gzip.write(data);
        }
        IcapSdkMessage reply = new IcapSdkMessage(IcapSdkNavigoConstants.ACTION_BLOBTONAVIGO);
        reply.setInt32(IcapSdkNavigoConstants.KEY_RESPONSECODE, 0);
        reply.setString(IcapSdkNavigoConstants.KEY_BLOB, Base64.encodeToString(gzipped.toByteArray(), Base64.DEFAULT));
        return reply;
    }
}
