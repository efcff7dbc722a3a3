package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;

import com.cyvemex.navigation.host.Device;
import com.cyvemex.navigation.host.IcapBridge;
import com.cyvemex.navigation.host.NativeClient;
import com.cyvemex.navigation.host.ShadowNavigationNexus;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Job 25: ICAP transactions from the native client through 127.0.0.1:11000 and PMobile. */
public class IcapTransactionTest extends ClientCase {
    private static Socket connect() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new Socket("127.0.0.1", 11000);
            } catch (ConnectException notYetListening) {
                if (attempt > 100) {
                    throw notYetListening;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The client's frame: LE length, transaction id, LE compression type, LE length, data. */
    private static Socket transact(String id, String data) throws Exception {
        ByteBuffer frame = ByteBuffer.allocate(12 + id.length() + data.length()).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(id.length()).put(id.getBytes()).putInt(0).putInt(data.length()).put(data.getBytes());
        Socket socket = connect();
        socket.getOutputStream().write(frame.array());
        return socket;
    }

    /** The reply: LE status code, LE length, data. */
    private static String reply(Socket socket) throws IOException {
        socket.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int status = Integer.reverseBytes(in.readInt());
        byte[] data = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(data);
        return status + " " + new String(data);
    }

    @Test
    public void transactionsThroughPMobile() throws Exception {
        // Transactions expire after twice network/time_out.
        ShadowNavigationNexus.setConfig("network", "time_out", "1");
        IcapBridge pmobile = Device.pmobile();
        // PMobile starts NavService; its bind to the bridge completes once the main looper runs.
        Robolectric.buildService(NavService.class).create().get().onStartCommand(new Intent(), 0, 1);
        assertEquals("12 NaviGo has not established connection to PMobile.", reply(transact("T1", "ping")));

        NativeClient.pump(() -> ShadowNavigationNexus.logs().contains("onRegistrationComplete."), 30000);
        assertEquals("0 RequestId=T2\n<Request>route</Request>", reply(transact("T2", "<Request>route</Request>")));

        Socket truncated = connect();
        OutputStream out = truncated.getOutputStream();
        out.write(new byte[] {10, 0, 0, 0, 'T', '3'});
        truncated.shutdownOutput();
        assertEquals("11", reply(truncated).split(" ")[0]);
        // A length beyond what one binder transaction to PMobile carries is refused, not allocated.
        Socket oversized = connect();
        oversized.getOutputStream().write(new byte[] {-1, -1, -1, 0x7f});
        assertEquals("11", reply(oversized).split(" ")[0]);

        // PMobile's server is slow: a transaction older than twice the time-out is dropped once the
        // next one comes.
        pmobile.holdReplies(true);
        Socket late = transact("T4", "late");
        NativeClient.pump(() -> pmobile.received().size() >= 3, 30000);
        Thread.sleep(2500);
        Socket fresh = transact("T5", "fresh");
        NativeClient.pump(() -> pmobile.received().size() >= 4, 30000);
        pmobile.holdReplies(false);
        assertEquals("0 RequestId=T5\nfresh", reply(fresh));
        // No reply comes: the read times out, or meets the end of a socket dropped with its
        // transaction (the JVM closes an unreachable socket), but reads no status byte.
        late.setSoTimeout(1000);
        int first;
        try {
            first = late.getInputStream().read();
        } catch (SocketTimeoutException noReply) {
            first = -1;
        }
        assertEquals(-1, first);
    }
}
