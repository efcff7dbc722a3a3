/*
 * Opens a TCP connection to a host and port when constructed, then sends one text request and
 * reads one text reply over it in call. Both directions frame the message as a four-byte
 * little-endian length followed by the bytes. After a reply, call closes the socket, so each
 * instance handles one exchange. If connecting fails, the constructor only logs it, and call later
 * returns an empty string.
 */
package com.cyvemex.navigation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class NavigationRequest {
	private static String LOG_NS = "NavigationRequest";
	/**
	 * Stays null when the constructor's lookup or connect throws.
	 */
	private Socket socket = null;

	/**
	 * Connects at once; any failure is logged, not thrown, so callers cannot tell a dead instance
	 * from a live one until call returns an empty string.
	 */
	public NavigationRequest(String addr, int port) {
		try {
			InetAddress serverAddr = InetAddress.getByName(addr);
			socket = new Socket(serverAddr, port);
		} catch (Exception e) {
			Logger.logError(LOG_NS, e.getMessage());
		}
	}

	String call(String request) {
		try {
			Logger.logTrace(LOG_NS, "Send request to Daemon");
			InputStream instream = socket.getInputStream();

			DataInputStream dis = new DataInputStream(instream);

			OutputStream outputstream = socket.getOutputStream();

			DataOutputStream dos = new DataOutputStream(outputstream);
			// The length prefix, of the request's bytes, goes out little-endian. reverseBytes undoes
			// DataOutputStream's big-endian order, so a length of 5 is sent as 05 00 00 00.
			byte[] requestBytes = request.getBytes();
			int lenToSend = Integer.reverseBytes(requestBytes.length);
			dos.writeInt(lenToSend);
			outputstream.write(requestBytes, 0, requestBytes.length);

			// The reply length is decoded the same way, so incoming bytes 0C 00 00 00 read
			// big-endian as 0x0C000000 and reverse to 12.
			int lenincoming = Integer.reverseBytes(dis.readInt());
			// A negative length would give readBytes a negative buffer capacity, so it is rejected
			// here and the catch returns an empty string.
			if (lenincoming < 0) {
				throw new IOException("Invalid response length: " + lenincoming);
			}
			byte[] msginc = readBytes(instream, lenincoming);
			// The request is encoded and the reply decoded with the platform default charset.
			String rspString = new String(msginc);
			socket.close();
			Logger.logTrace(LOG_NS, "response:" + rspString);
			return rspString;		
		} catch (Exception e) {
			// Any failure, including a socket that never opened, yields an empty string, and the
			// socket is closed.
			Logger.logError(LOG_NS, "exception:" + e.getMessage());
			cancel();
			return "";
		}
	}

	/**
	 * Loops because one read may return fewer bytes than asked. It stops early at end of stream,
	 * so the result can be shorter than length. The initial capacity is capped at 8192, so a large
	 * announced length allocates nothing up front.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Close errors are ignored, and nothing happens when no socket was ever opened.
	 */
	public void cancel() {		
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ex) {

			}
		}
	}
}
