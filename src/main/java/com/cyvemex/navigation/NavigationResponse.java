/*
 * Pulls fields out of an XML-like reply by plain substring search for opening and closing tags
 * rather than by an XML parser. A field whose tags are absent keeps its default. succeed compares
 * status with "Success" ignoring case.
 */
package com.cyvemex.navigation;

public class NavigationResponse {

	public String status = "";
	public String detailedStatus = "";
	public String message = "";
	/**
	 * Stays -1 when the reply has no Code element.
	 */
	public int code = -1;

	public boolean succeed() {
		return status.equalsIgnoreCase("Success");
	}

	public NavigationResponse(String rspString) {
		int startstatusPos = rspString.indexOf("<Status>", 0);
		int endstatusPos = rspString.indexOf("</Status>", startstatusPos
				+ "<Status>".length());
		// indexOf gives -1 when a tag is missing. For "<Status>Success</Status>", the start is 0,
		// the end search begins at 8, and the end is 15, so status becomes "Success".
		if ((startstatusPos >= 0) && (endstatusPos > 0)) {
			status = rspString.substring(startstatusPos + "<Status>".length(),
					endstatusPos);
		}
		int startmsgPos = rspString.indexOf("<ErrorMessage>", 0);
		int endmsgPos = rspString.indexOf("</ErrorMessage>",
				"<ErrorMessage>".length());

		if ((startmsgPos >= 0) && (endmsgPos > 0)) {
			message = rspString.substring(startmsgPos
					+ "<ErrorMessage>".length(), endmsgPos);
		}
		
		// message for Version
		int startversionPos = rspString.indexOf("<NaviGoVersion>", 0);
		int endversionPos = rspString.indexOf("</NaviGoVersion>",startversionPos
						+ "<NaviGoVersion>".length());
		// A version value overwrites message, so when both elements are present, getMessage
		// returns the version.
		if ((startversionPos >= 0) && (endversionPos > 0)) {
			message = rspString.substring(startversionPos
					+ "<NaviGoVersion>".length(), endversionPos);
		}
		// Error Code
		int startcodePos = rspString.indexOf("<Code>", 0);
		int endcodePos = rspString.indexOf("</Code>", startcodePos
				+ "<Code>".length());
		if ((startcodePos >= 0) && (endcodePos > 0)) {
			// "<Code>42</Code>" gives 42, while non-numeric text makes parseInt throw
			// NumberFormatException out of the constructor.
			code = Integer.parseInt(rspString.substring(startcodePos
					+ "<Code>".length(), endcodePos));
		}
	}

	public String getMessage() {
		return message;
	}

}
