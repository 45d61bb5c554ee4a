// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves.
package com.sunmi.printerx.api;

public interface PrintResult {
    void onResult(int resultCode, String message);
}
