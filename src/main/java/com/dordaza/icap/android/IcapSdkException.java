/*
 * Unchecked SDK error; IcapSdkBase catches it from open and send calls and only logs it.
 */
package com.dordaza.icap.android;

public class IcapSdkException extends RuntimeException {
    public IcapSdkException(String message) {
        super(message);
    }

    public IcapSdkException(String message, Throwable cause) {
        super(message, cause);
    }
};
