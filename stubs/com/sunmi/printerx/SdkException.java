// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves.
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
