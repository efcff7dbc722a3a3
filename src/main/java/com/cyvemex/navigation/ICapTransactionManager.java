package com.cyvemex.navigation;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ICapTransactionManager extends Thread {
	private static String LOG_NS = "icap";
	private String _LISTENER_ADDRESS = "127.0.0.1";
	private int _LISTENER_PORT = 11000;
	private Map<String, ICapTransaction> transactions = new HashMap<String, ICapTransaction>();
	private Object lock = new Object();
	private Boolean isRunning = true;
	private Integer m_compress_type = 0;
	private ICapNexus icapNexus = null;

	ICapTransactionManager(ICapNexus _nexus) {
		icapNexus = _nexus;
	}

	public boolean isConnectedToPMobile() {
		return icapNexus.isConnectedToPMobile();
	}

	/*
	 * Listen to incoming connections from applications and handle each one
	 * in its own transaction
	 */
	@Override
	public void run() {
		ServerSocket serverSocket = null;
		try {
			InetAddress address = InetAddress.getByName(_LISTENER_ADDRESS);
			serverSocket = new ServerSocket(_LISTENER_PORT, 0, address);

			while (isRunning) {
				Socket socket = serverSocket.accept();

				// Run the transaction in a independent thread
				ICapTransaction transaction =
						new ICapTransaction(socket, this);
				transaction.start();
			}
		} catch (Exception e) {
			Logger.logError(LOG_NS, "Transaction listener stopped: " + e.toString());
		} finally {
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/*
	 * Register the transaction and forward its request to PMobile
	 */
	public void HandleTransaction(String _transaction_id, ICapTransaction t,
			byte[] _requestData) {
		Logger.logTrace(LOG_NS, "HandleTransaction, id:" + _transaction_id);
		if (_requestData.length > 0) {
			// Add the transaction to transactions
			Logger.logTrace(LOG_NS, "Add the transaction to transactions list");
			synchronized (lock) {
				transactions.put(_transaction_id, t);
			}
			Logger.logTrace(LOG_NS, "Send request to PMobile");
			// Send the incoming request to PMobile
			icapNexus.SendNaviGoRequestToPMobile(_requestData);
			m_compress_type = t.m_compress_type;

			Logger.logTrace(LOG_NS, "# of transactions in list:"
					+ Integer.toString(transactions.size()));
		}

		// Clean up expired requests in transactions if any
		removeTooOldRequests();
		Logger.logTrace(LOG_NS, "HandleTransaction - Exit");
	}

	/*
	 * Send the response from OE to client
	 */
	public void OnIncomingResponse(int _ICAP_STATUS_CODE, byte[] _responseData) {
		String transaction_id = "";
		Logger.logTrace(LOG_NS, "[NaviGo] OnIncomingResponse - Entry");

		// Extract the transaction ID from response
		transaction_id = ExtractTransactionID(_responseData);
		Logger.logTrace(LOG_NS, "[NaviGo]Transaction ID:" + transaction_id);

		ICapTransaction t = null;
		synchronized (lock) {
			t = transactions.get(transaction_id);
		}
		if (t != null) {
			Logger.logTrace(LOG_NS,
					"Got the corresponding transaction, forward the response");
			// Call transaction.SendResponse() to send the response to client
			t.SendResponse(0, _responseData);
			synchronized (lock) {
				Logger.logTrace(LOG_NS,
						"Response is sent, remove the transaction from the list");
				transactions.remove(transaction_id);
			}
		} else {
			Logger.logTrace(LOG_NS, "Did not find matched transaction");
		}

		Logger.logTrace(LOG_NS, "[NaviGo] OnIncomingResponse - End");
	}

	private void exportResponse(byte[] _responseData) {
		try {
			File f = new File("/sdcard/response.data");
			FileOutputStream fos = new FileOutputStream(f);

			if (!f.exists()) {
				f.createNewFile();
			}
			f.createNewFile();
			fos.write(_responseData);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Logger.logTrace(LOG_NS, "Failed to save data" + e.toString());
		}
	}

	/*
	 * Extract the transaction ID from response
	 * 
	 * @Return - The transaction id found in the response, or "" if nothing is
	 * found.
	 */
	private String ExtractTransactionID(byte[] _responseData) {
		// transaction id is like:
		// <text>m2ireqid='NAVIGO_PRI_1_V3_DC1_FC2_5243'\r\n
		// <text>'4.3\r\n<body>message</body>
		// <text>RequestId=NAVIGO_PRI_1_V3_DC1_FC2_78618\n

		Logger.logTrace(LOG_NS, "[NaviGo] ExtractTransactionID - entry");
		String requestData;
		String transaction_id = "";
		int pos1 = -1;
		int pos2 = -1;
		requestData = new String(_responseData);
		Logger.logTrace(LOG_NS, "response size:" + _responseData.length);
		pos1 = requestData.indexOf("<RequestId>");
		if (pos1 >= 0) {
			Logger.logTrace(LOG_NS, "XML Format");
			pos1 = pos1 + "<RequestId>".length();
			pos2 = requestData.indexOf("</RequestId>");
			transaction_id = requestData.substring(pos1, pos2);
		} else {
			Logger.logTrace(LOG_NS, "[NaviGo]Text Format");
			Logger.logTrace(LOG_NS, "find m2ireqid");
			pos1 = requestData.indexOf("m2ireqid='");
			Logger.logTrace(LOG_NS, "pos1:" + pos1);
			if (pos1 >= 0) {
				pos1 = pos1 + "m2ireqid='".length();
				pos2 = requestData.indexOf("'", pos1);
			} else {
				// HTTP/1.1 200 OK
				// 101 Selected Profile: AUS
				// Content-Type: application/vnd.bb.k7.v1 +xml
				// 102 Response Code: W_BAD_ORIGIN
				// 101 Selected Profile: AUS
				// Profile: AUS
				// 105 Mobile Network Id: 456-030
				// 104 Call Session Id: 0x00000014020000002D021230
				// 102 Response Code: W_EXPIRED_URL
				// Time-Elapsed(ms): 91
				// Nav-Session-Id: DE038A24-ADDA-40E3-9378-E1AAC3CBF66
				// RequestId=NAVIGO_TMOB_1_V8_DC3_FC6_3812372191483
				// UrlCount: 1
				// Registration-Status: UNREGISTERRED

				Logger.logTrace(LOG_NS, "find RequestId");
				pos1 = requestData.indexOf("RequestId=");
				Logger.logTrace(LOG_NS, "RequestId pos:" + pos1);
				if (pos1 >= 0) {
					pos1 = pos1 + "RequestId=".length();
					pos2 = requestData.indexOf("\n", pos1);
				} else {
					Logger.logTrace(LOG_NS, "is short format");

					// Short header format - the id ends with 0x10
					pos1 = 0;
					pos2 = requestData.indexOf((char) 0x10);
				}
			}
		}

		Logger.logTrace(LOG_NS, "Pos1:" + pos1 + ", pos2:" + pos2);
		if (pos1 >= 0 && pos2 >= 0) {
			Logger.logTrace(LOG_NS, "Get request_id");
			String request_id = requestData.substring(pos1, pos2);
			Logger.logTrace(LOG_NS, "[NaviGo] Full Transaction ID:"
					+ request_id);

			// Find the fourth '_' from the end
			int from = request_id.length() - 1;
			int underlineCount = 0;
			int underlinePos = -1;
			// NAVIGO(0)_PRI(1)_1(2)_V3(3)_DC1(4)_FC2(5)_57077_Text-
			// (N)(U)(D)
			while (underlineCount < 4) {
				underlinePos = request_id.lastIndexOf("_", from);
				if (underlinePos > 0) {
					underlineCount = underlineCount + 1;
					from = underlinePos - 1;
				} else {
					break;
				}
			}
			request_id = request_id.substring(underlinePos + 1,
					request_id.length());
			// skip '\r' after the end of the text
			if (request_id.indexOf("\r") > 0) {
				request_id = request_id.substring(0, request_id.indexOf("\r"));
			}

			// skip '\n' after the end of the text
			if (request_id.indexOf("\n") > 0) {
				request_id = request_id.substring(0, request_id.indexOf("\n"));
			}

			transaction_id = request_id.trim();
			Logger.logTrace(LOG_NS, "[NaviGo] transaction_id:"
					+ transaction_id);
			return transaction_id;
		}
		Logger.logTrace(LOG_NS,
				"Unknown format, is not able to find the Transaction ID");

		return "";
	}

	/*
	 * Remove the requests which are too old
	 */
	private void removeTooOldRequests() {
		Logger.logTrace(LOG_NS, "removeTooOldRequests - entry");

		synchronized (lock) {
			try {
				Set<String> set = new HashSet<String>(transactions.keySet());
				ICapTransaction item;
				String key;

				for (Iterator<String> i = set.iterator(); i.hasNext();) {
					key = i.next();
					item = transactions.get(key);

					// Remove the request which is too old
					if (item != null && item.isTooOld()) {
						Logger.logTrace(LOG_NS,
								"Remove the too old request, transaction id:"
										+ key);
						transactions.remove(key);
					}
				}
			} catch (Exception e) {
				String msg = "Error when remove too old request: "
						+ e.toString();
				Logger.logTrace(LOG_NS, msg);
			}
		}
		Logger.logTrace(LOG_NS, "removeTooOldRequests - exit");
	}
}
