/*
 * Typed reads of configuration: each getter fetches text from NavigationNexus.get_config with a
 * string default and converts it. getInt and getDouble throw NumberFormatException on text that
 * does not parse.
 */
package com.cyvemex.navigation;

public class Config {
	public static String getString(String key, String defaultValue)	{
		return NavigationNexus.get_config(key,defaultValue);
	}

	public static int getInt(String key, String defaultValue) {
		return Integer.parseInt(NavigationNexus.get_config(key,defaultValue));
	}

	public static double getDouble(String key, String defaultValue) {
		return Double.parseDouble(NavigationNexus.get_config(key,defaultValue));
	}

	public static boolean getBoolean(String key, String defaultValue) {
		String result = NavigationNexus.get_config(key,defaultValue);
		// Only "1" or "true", in any case, give true.
		return result.equalsIgnoreCase("1") || result.equalsIgnoreCase("true");
	}
}
