// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves: line mode,
// which prints each item as it comes, as on a receipt.
package com.sunmi.printerx.api;

import android.graphics.Bitmap;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.style.BarcodeStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.QrStyle;
import com.sunmi.printerx.style.TextStyle;

public class LineApi {
    private final PrinterSdk.Printer printer;

    public LineApi(PrinterSdk.Printer printer) {
        this.printer = printer;
    }

    public void printText(String text, TextStyle style) throws SdkException {
        printer.print(style + ": " + text);
    }

    public void printBarCode(String code, BarcodeStyle style) throws SdkException {
        printer.print(style + ": " + code);
    }

    public void printQrCode(String code, QrStyle style) throws SdkException {
        printer.print(style + ": " + code);
    }

    public void printBitmap(Bitmap bitmap, BitmapStyle style) throws SdkException {
        printer.print(style + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Feeds the printed part out of the printer. */
    public void autoOut() throws SdkException {
        printer.print("feed out");
    }
}
