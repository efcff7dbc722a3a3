/*
 * Inflates a whole gzip byte array in memory and returns the result. Null or empty input returns
 * null rather than throwing.
 */
package com.cyvemex.navigation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GZipDecompressor {

    private static String LOG_NS = "gzip";
	
	static public byte[] decompress(byte[] data) throws IOException
	{
		int BUFFER_SIZE = 16384;
		
		Logger.logTrace(LOG_NS, "gzip decompress - entry");

		byte[] decompressed = null;
		if (data != null && data.length > 0) {
			ByteArrayInputStream in = new ByteArrayInputStream(data,0,data.length);
			// The constructor reads the gzip header at once, so input without a valid header
			// throws IOException here.
			GZIPInputStream gunzip = new GZIPInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			// Reads 16 KB chunks until read returns -1 at end of stream, appending each in order.
			while ((n = gunzip.read(buffer,0,BUFFER_SIZE)) > 0) {
				out.write(buffer, 0, n);
			}
			decompressed = out.toByteArray();
			gunzip.close();
		}
		
		Logger.logTrace(LOG_NS, "gzip decompress - exit");
		
		return decompressed;
	}
	
}
