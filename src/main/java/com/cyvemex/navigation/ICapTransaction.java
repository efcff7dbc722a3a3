/*
 * Handles one framed request from a local socket client on its own thread. run() reads a
 * length-prefixed transaction ID, a 4-byte compression type and a length-prefixed payload. It then
 * passes the whole frame, exactly as read, to the manager's HandleTransaction when the manager
 * reports a PMobile connection, and otherwise answers with a network error. Every reply, including
 * protocol errors, goes back over the same socket through SendResponse as a status code, a length
 * and the data. The creation time and a configured timeout let isTooOld() report transactions that
 * have lasted too long.
 */
package com.cyvemex.navigation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ICapTransaction extends Thread 
{
	// ===========================================================
	// Fields
	// ===========================================================
	private Socket m_socket = null;
	private ICapTransactionManager m_transactionManager = null;
	/**
	 * A value of 0 is logged as gzip and any other value as bzip2.
	 */
	public Integer m_compress_type = 0;
	private long time;
	private long timeout;
	private static String LOG_NS = "icap";
	/**
	 * Status codes sent back in SendResponse: 11 for a malformed frame, 12 when there is no
	 * PMobile connection.
	 */
	private static int COMMS_ERROR_PROTOCOL_ERROR = 11;
	private static int COMMS_ERROR_NETWORK_ERROR = 12;
	// A request goes on to PMobile in one binder transaction, whose buffer holds 1 MB, so no longer
	// block can be forwarded.
	private static int MAX_BLOCK_SIZE = 1024 * 1024;
	

	private enum TransactionStatus
	{
		Status_Init,
		Status_Reading_Request,
		Status_Waiting_Response, 
		Status_Sending_Response, 
		Status_Invalid_Request,
		Status_Invalid_Response
	};

	private TransactionStatus m_status ;

	// ===========================================================
	// Constructors
	// ===========================================================
	public ICapTransaction(Socket socket, ICapTransactionManager tm) {
		this.time = System.currentTimeMillis();
		timeout = Config.getInt("network", "time_out");
		// The configured value is doubled and turned into milliseconds, e.g. time_out 30 gives
		// 60000 ms.
		timeout *= 2 * 1000;
		Logger.logTrace(LOG_NS, "Transaction timeout:" + timeout);
		m_socket = socket;
		m_transactionManager = tm;
		m_status = TransactionStatus.Status_Init;
		m_compress_type = 0;
	}


	public void run()	
	{
		// Now lets handle the transaction
		ReadRequest();
	}

	/**
	 * Repeats socket reads until iSize bytes have filled pBuf from offset 0. Returns false for a
	 * null buffer, including one refused by newBlock, or when a read throws.
	 */
	private Boolean ReadBlock(byte[] pBuf, int iSize) 
	{
		int bytesRead = 0;
		int totalBytesRead = 0;
		int offset = 0;

		Logger.logTrace(LOG_NS,"ReadBlock - Entry");
		if (pBuf == null)
		{
			Logger.logTrace(LOG_NS,"Has not allocate receiving buffer");
			return false;
		}

		Logger.logTrace(LOG_NS,"To read " + Integer.toString(iSize) + " bytes");
		try
		{
			do
			{
				bytesRead = m_socket.getInputStream().read(pBuf,offset,iSize);
				
				Logger.logTrace(LOG_NS,"bytesRead:" + Integer.toString(bytesRead));
				// E.g. a request for 10 bytes that gets 6 leaves iSize 4, and the next read fills
				// from offset 6.
				iSize -= bytesRead;
				totalBytesRead += bytesRead;
				offset += bytesRead;
			} while (iSize > 0);

			Logger.logTrace(LOG_NS,"Total bytes read:" + Integer.toString(totalBytesRead));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// A buffer for a block of the length given, or null, which ReadBlock refuses, for a length out of range
	private static byte[] newBlock(int size)
	{
		// A negative length or one over 1 MB yields null, so the caller's ReadBlock fails and
		// BadRequest answers.
		return (size >= 0 && size <= MAX_BLOCK_SIZE) ? new byte[size] : null;
	}

	public void ReadRequest()
	{
		Logger.logTrace(LOG_NS,"[NaviGo]ReadRequest - entry");
        ByteArrayOutputStream inputStream = new ByteArrayOutputStream(); 
		m_status = TransactionStatus.Status_Reading_Request;
		try
		{
			// Reused for both length prefixes, so each one is copied into inputStream before the
			// next read overwrites it.
			byte[] networkBytes = new byte[4];
			int size = 0;

			// Read transaction ID
			Logger.logTrace(LOG_NS,"[NaviGo]Read length of Transaction ID ");
			if ( ReadBlock(networkBytes,4) == false)
			{
				Logger.logTrace(LOG_NS,"[NaviGo]Could not get the length of Transaction ID");
				m_status = TransactionStatus.Status_Invalid_Request;
				BadRequest("[NaviGo]Could not get the length of Transaction ID");
				return ;
			}
	        // Every field, prefixes included, is appended so that requestData is the whole frame
	        // as it arrived.
	        inputStream.write(networkBytes);

			size = Util.byteArrayToInt32(networkBytes);
			// The 4 raw bytes become the length through Util.byteArrayToInt32 and Util.htonl.
			size = Util.htonl(size);
			
			Logger.logTrace(LOG_NS,"[NaviGo]Size of Transaction ID:" + Integer.toString(size));
			Logger.logTrace(LOG_NS,"[NaviGo]Read Transaction ID");
			byte[] transactionIdBuffer = newBlock(size);
			if ( ReadBlock(transactionIdBuffer,size) == false)
			{
				Logger.logTrace(LOG_NS,"[NaviGo]Could not read Transaction ID from socket");
				m_status = TransactionStatus.Status_Invalid_Request;
				BadRequest("[NaviGo]Could not read Transaction ID from socket");
				return ;
			}
	        inputStream.write(transactionIdBuffer);

			String transactionId = new String(transactionIdBuffer);
			Logger.logTrace(LOG_NS,"[NaviGo]Transaction ID:" + transactionId);

			// Read compression type
			Logger.logTrace(LOG_NS,"[NaviGo]Read compression type");
			byte[] compressTypeBuffer = new byte[4];
			if ( ReadBlock(compressTypeBuffer,4) == false)
			{
				Logger.logTrace(LOG_NS,"[NaviGo]Invalid compression encoding type");
				m_status = TransactionStatus.Status_Invalid_Request;
				BadRequest("[NaviGo]Invalid compression encoding type");
				return ;
			}
	        inputStream.write(compressTypeBuffer);
			
			m_compress_type = Util.htonl(Util.byteArrayToInt32(compressTypeBuffer));
			Logger.logTrace(LOG_NS,"[NaviGo]Sending compression type is " + (m_compress_type==0?"gzip":"bzip2"));
			
			// Read request from socket
			Logger.logTrace(LOG_NS,"[NaviGo]Read length of request");
			if ( ReadBlock(networkBytes,4) == false)
			{
				Logger.logTrace(LOG_NS,"[NaviGo]Could not get the length request");
				m_status = TransactionStatus.Status_Invalid_Request;
				BadRequest("[NaviGo]Could not get the length request");
				return ;
			}
	        inputStream.write(networkBytes);
			
			size = Util.byteArrayToInt32(networkBytes);
			size = Util.htonl(size);
			Logger.logTrace(LOG_NS,"[NaviGo]length of request: " + Integer.toString(size));
			byte[] dataBytes = newBlock(size);
			if ( ReadBlock(dataBytes,size) == false)
			{
				Logger.logTrace(LOG_NS,"[NaviGo]Could not read request");
				m_status = TransactionStatus.Status_Invalid_Request;
				BadRequest("Could not read request");
				return;
			}

	        inputStream.write(dataBytes);
	        
	        byte[] requestData = inputStream.toByteArray();
			inputStream.write(requestData);
			Logger.logTrace(LOG_NS,"[NaviGo]Forward request, data size:" + Integer.toString(dataBytes.length));
			Logger.logTrace(LOG_NS,"[NaviGo]Forward request, size:" + Integer.toString(requestData.length));
			Logger.logTrace(LOG_NS,"[NaviGo]NaviGo requestData: " + new String(requestData));
			
			// The full frame goes on unchanged. Without a PMobile connection, the client gets code
			// 12 at once.
			if(m_transactionManager.isConnectedToPMobile()){
				m_transactionManager.HandleTransaction(transactionId, this, requestData);				
			}
			else{
				SendResponse(COMMS_ERROR_NETWORK_ERROR,"NaviGo has not established connection to PMobile." );
			}

		}
		catch (Exception ex)
		{

			m_status = TransactionStatus.Status_Invalid_Request;

			Logger.logTrace(LOG_NS,"RequestListener error:" + ex.toString());
			// Any unexpected exception while reading is answered as a protocol error, code 11.
			BadRequest("Could not read request");
		}

		Logger.logTrace(LOG_NS,"ReadRequest - End");
	}

	private void BadRequest(String pError_Msg)
	{
		Logger.logTrace(LOG_NS,pError_Msg);
		// Sends code 11 with the error text as the reply body.
		SendResponse(COMMS_ERROR_PROTOCOL_ERROR, pError_Msg.getBytes());
	}	

	public void SendResponse(int pStatus_Code, String pData_Str)
	{
		SendResponse(pStatus_Code, pData_Str.getBytes());
	}	

	public void SendResponse(int pStatus_Code, byte[] pData)
	{
		Logger.logTrace(LOG_NS,"SendResponse - Entry");
		Logger.logTrace(LOG_NS,"error_code:" + Integer.toString(pStatus_Code) + ", BytesToSend:" + Integer.toString(pData.length));

		 try {
			OutputStream ostream = m_socket.getOutputStream();
			DataOutputStream write = new DataOutputStream(ostream);
			// writeInt writes big-endian, so reversing first puts the value on the wire low byte
			// first, e.g. code 11 goes out as 0B 00 00 00.
			write.writeInt(Integer.reverseBytes(pStatus_Code));
			write.writeInt(Integer.reverseBytes(pData.length));
			// DataOutputStream does not buffer, so the two ints are already on the stream before
			// these body bytes.
			ostream.write(pData, 0, pData.length);
		} catch (Exception e) {
			Logger.logError(LOG_NS,"Failed to forward response to Navigation Client");
		}
		 
		Logger.logTrace(LOG_NS,"SendResponse - Exit");
	}

   	/**
   	 * Measures age from construction; with a 60000 ms timeout, a transaction is too old once more
   	 * than 60 s have passed.
   	 */
   	public boolean isTooOld(){
   		long now = System.currentTimeMillis();
   		if(now - time > timeout){
   			return true;
   		}
   		return false;
   	}
}
