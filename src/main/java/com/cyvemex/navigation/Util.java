package com.cyvemex.navigation;

import android.content.Context;
import android.os.Build;

public class Util {

	public static Context context;

	static public int byteArrayToInt32(byte[] b, int offset)
	{
		int     ret = 0;

		if( b.length >= offset + 4 )
		{
			 ret = (((b[offset] << 24) & 0xff000000) |
				((b[offset+1] << 16) & 0xff0000) |
				((b[offset+2] << 8) & 0xff00) |
				(b[offset+3] & 0xff));
		}
		return ret;
	}
	
	static public int byteArrayToInt32(byte[] p)
	{
		return byteArrayToInt32(p,0);
	}
	
	/**
		 * Convert 32 bit int from little endian to big endian (network byte order).
		 * 
		 * @param x
		 *            The 32 bit int to be converted.
		 * @return The converted value.
		 */
	static public int htonl(int x) {
			return Integer.reverseBytes(x);
	}

	/**
		 * Convert 32 bit int from big endian (network byte order) to little endian (intel byte
		 * order).
		 * 
		 * @param x
		 *            The 32 bit int to be converted.
		 * @return The converted value.
		 */
	static public int ntohl(int x) {
		return Integer.reverseBytes(x);
	}

	static public boolean isSimulator() {

		String prod = Build.PRODUCT;
		if (prod != null) {
			return prod.contains("sdk");
		} else {
			return false;
		}
	}
}
