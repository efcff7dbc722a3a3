/*
 * Sends one POST body over HTTPS and returns the reply as one byte array: a rebuilt status line
 * and header block followed by the body, or a short "Error=..." text when the call fails or is
 * cancelled. call() takes the URL, timeout and header values from a map, writes the body, then
 * reads status, headers and body in that order. cancel(), run from another thread, sets a shared
 * flag and disconnects the shared connection, and both read loops and the error handling check
 * that flag. init() installs, once, a default TLS socket factory for every HttpsURLConnection.
 */
package com.cyvemex.navigation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpsConnection {
	private static String LOG_NS = "https";
	// Set by cancel() from another thread while call() reads
	private volatile HttpURLConnection http = null;
	/**
	 * Set only by cancel(); the body read loops and the exception handler check it so a cancelled
	 * call ends with a cancellation message.
	 */
	private volatile boolean isCancelled = false;
	/**
	 * Used only in the cancellation message; it stays null when the header map has no "RequestId".
	 */
	private String requestId = "";
	private InputStream inputStream;
	private static boolean isInited = false;


	public static void init(){
		if(!isInited){
			useTlsSocketFactory();
			isInited = true;
		}
	}
	

	/**
	 * The header map must not be null, since it is read before the try block. "Url" holds host and
	 * path without a scheme. A missing Url or a null request gives null, and other failures give
	 * "Error=..." bytes.
	 */
	public byte[] call(Map<String, String>header, byte[] request){

		// Log request ID for later error logging
		requestId = header.get("RequestId");
		if(requestId != null){
			Logger.logTrace(LOG_NS,"RequestId:" + requestId);
		}
		
		try
		{
			String urlStr = header.get("Url");
			if(urlStr == null){
				Logger.logError(LOG_NS, "Missing Url in the Https request");
				return null;
			}
			URL url = new URL("https://" + urlStr);
			if(url.getProtocol() == null){
				// Should never happen
				Logger.logError(LOG_NS, "Missing protocal in the URL");
			}
			
			if(url.getProtocol().toLowerCase().equals("https")){
				http = (HttpsURLConnection) url.openConnection();
			}else{
				http = (HttpURLConnection) url.openConnection();
			}
			
			http.setDoInput(true);
			http.setDoOutput(true);
			
			int timeout_seconds = 90;
			if(header.containsKey("Timeout")){
				// The value is in seconds, e.g. "30" gives 30000 ms. It sets only the connect
				// timeout, not the read timeout. A non-numeric value throws NumberFormatException,
				// which the catch turns into "Error=" plus its message.
				timeout_seconds = Integer.parseInt(header.get("Timeout"));
			}
			http.setConnectTimeout(timeout_seconds * 1000);
			http.setRequestMethod("POST");
			
			// set user-agent
			String userAgent = header.get("User-Agent");
			if(userAgent != null){
				http.setRequestProperty("User-Agent", userAgent);
			}
			// Set Content-Type
			String contentType = header.get("Content-Type");
			if(contentType != null){
				http.setRequestProperty("Content-Type", contentType);
			}
			// Set Content-Encoding
			String contentEncoding = header.get("Content-Encoding");
			if(contentEncoding == null){
				contentEncoding = "gzip";
			}
			http.setRequestProperty("Content-Encoding", contentEncoding);
			// Set Accept-Encoding
			String acceptEncoding = header.get("Accept-Encoding");
			if(acceptEncoding == null){
				acceptEncoding = "bzip2";
			}
			http.setRequestProperty("Accept-Encoding", acceptEncoding);
			
			// Set length of data to be sent
			if(request == null){
				Logger.logTrace(LOG_NS,"No data to be sent");
				// Returns after the connection object is made but before connect(); the finally
				// block still disconnects it.
				return null;
			}
			http.setRequestProperty("Content-Length", Integer.toString(request.length));
			Logger.logTrace(LOG_NS,"Connecting ...");
			http.connect();
			
			Logger.logTrace(LOG_NS,"Sending request ...");
			OutputStream os = http.getOutputStream();
			if(os != null){
				DataOutputStream wr = new DataOutputStream(os);
				wr.write(request);
				wr.flush();
				wr.close();
				
				Logger.logTrace(LOG_NS,"Reading response code ...");
				// Blocks until the server answers; the code is placed into the rebuilt status line
				// below.
				int code = http.getResponseCode();
				
				// Get response status. e.g:HTTP/1.1 200
				String responseStatus = http.getResponseMessage();
				if(responseStatus != null){
					responseStatus = "HTTP/1.1 " + Integer.toString(http.getResponseCode()) + " " + responseStatus;
				}else{
					responseStatus = "HTTP/1.1 " + Integer.toString(http.getResponseCode()) + " " + "null";
				}
				Logger.logTrace(LOG_NS,"status:" + responseStatus);
				
				// Get response header. e.g: 
				//		Content-Type: application/xml\r\n
				//		Content-Length: 711\r\n\r\n"
				String responseHeader = responseStatus + "\r\n";
				Map<String, List<String>> responseHeaderFields = http.getHeaderFields();
				Set<Entry<String, List<String>>> responseMap = responseHeaderFields.entrySet();
				for(Entry<String, List<String>> response : responseMap){
					String value = response.getValue().toString();
					// A header's value list prints as "[a, b]"; stripping the brackets leaves "a,
					// b".
					value = value.substring(1, value.length()-1);
					// The entry with a null key holds the status line, which is already at the top
					// of responseHeader.
					if(response.getKey() != null){
						responseHeader += response.getKey() + ": " + value + "\r\n";
					}
				}
				responseHeader += "\r\n";
				Logger.logTrace(LOG_NS,"responseHeader:" + responseHeader + ", header len:" + Integer.toString(responseHeader.length()));
				
				// Get HttpURLConnection inputstream
                if(code == HttpURLConnection.HTTP_OK){            
                    inputStream = http.getInputStream();
                }else{
                    // Any code other than 200 reads the error stream, so error bodies are still
                    // returned with their status line.
                    inputStream = http.getErrorStream();
                }
                if(inputStream == null){
                	if (isCancelled){
                		Logger.logTrace(LOG_NS,getMessageCancelled());
                		responseStatus = "Error=" + getMessageCancelled(); 
                		return responseStatus.getBytes();
                	}
                	Logger.logTrace(LOG_NS,"Input stream is null, there is no response");
                	responseStatus = "Error=Input stream is null, there is no response"; 
                	return responseStatus.getBytes();
                }  
                
                // Read response body
                DataInputStream reader = new DataInputStream(inputStream);
                Logger.logTrace(LOG_NS,"Read response body ...");
                int len = http.getContentLength();
                Logger.logTrace(LOG_NS,"response size:" + Integer.toString(len));
                int bufsize = 16 * 1024;
                // Without a Content-Length, e.g. chunked, the body runs to the end of the stream
                byte[] responseBody = (len < 0) ? readToEnd(reader) : new byte[len];
                int bytesRead = 0;
                int offset = 0;
                while(!isCancelled && offset < len){
                	int restLen = len - offset;
                	bufsize = (restLen) > bufsize ? bufsize : restLen;
                	bytesRead = reader.read(responseBody, offset, bufsize);
                	// An early end of stream stops the loop; any unfilled tail of the preallocated
                	// array stays zero and is still returned.
                	if(bytesRead <= 0){
                		break;
                	}
                	offset += bytesRead;
                }
                byte[] response;
                // A cancel during the read discards whatever body was read.
                if(isCancelled){
	        		Logger.logTrace(LOG_NS,getMessageCancelled());
	        		response = ("Error=" + getMessageCancelled()).getBytes();
                }else{
                	// Merge response header to response body
                    byte[] responseHeaderBytes = responseHeader.getBytes();
                    response = new byte[responseHeaderBytes.length + responseBody.length];  
                    System.arraycopy(responseHeaderBytes, 0, response, 0, responseHeaderBytes.length);  
                    System.arraycopy(responseBody, 0, response, responseHeaderBytes.length, responseBody.length);  
                }

				if(inputStream != null){
					inputStream.close();
				}
				if(http != null){
					http.disconnect();
				}
                Logger.logTrace(LOG_NS,"Response:" + (new String(response)));
                return response;
			}
			Logger.logTrace(LOG_NS,"Output stream is null, can not send request");
			return "Error=Output stream is null, can not send request".getBytes();
		}catch(Exception ex){
			String errorMessage = ex.getMessage();
			if(isCancelled){
				Logger.logTrace(LOG_NS,"Https Connection is cancelled");
				// cancel() disconnects the connection, which usually makes the blocked call throw;
				// the caller then gets "\nStatus=Cancelled" instead of the exception text.
				errorMessage = "" + "\nStatus=Cancelled";
			}else{
				if(errorMessage != null){
					Logger.logWarn(LOG_NS,"Https Connection Exception: " + errorMessage);
					// A failed authentication challenge is turned into a 401 reply whose
					// Content-Length of 42 matches the length of the body text below.
					if(ex.getMessage().contains("authentication challenge")){
						Logger.logError(LOG_NS, "Authentication failed");
						errorMessage = "HTTP/1.1 401 Unauthorized\r\n";
						errorMessage += "Content-Length: 42\r\n\r\n";
						errorMessage += "Authentication is required on this server.";
					}else{
						errorMessage = "Error=" + ex.getMessage();
					}
				}else{
					Logger.logError(LOG_NS, "Network failure with unknown reason");
					errorMessage = "Error=" + "Network failure with unknown reason";
				}
			}
			return errorMessage.getBytes();
		}finally{
			// Also after an error or an early return: closes the response stream and the connection
			if(http != null){
				http.disconnect();
			}
		}
	 }

	private byte[] readToEnd(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int bytesRead;
		// Stops at end of stream (-1), at a zero-byte read, or once cancel() has set the flag.
		while(!isCancelled && (bytesRead = in.read(buffer)) > 0){
			body.write(buffer, 0, bytesRead);
		}
		return body.toByteArray();
	}
	
	private static void useTlsSocketFactory(){
		try {
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			// Any exception is only logged, and the platform's default socket factory then stays
			// in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
		} catch (Exception e) {
			Logger.logError(LOG_NS, e.getMessage());
		}
	}	
	
	final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			// Delegates to the platform's default hostname verifier.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};	
	
	
	/**
	 * Can run from another thread at any time. Before a connection exists it only sets the flag,
	 * which call() checks only while reading the response.
	 */
	public void cancel(){
		isCancelled = true;
		if(http != null){
			http.disconnect();
		}
	}
	
	String getMessageCancelled(){
		return "The request '" + requestId + "' has been cancelled";
	}
}
