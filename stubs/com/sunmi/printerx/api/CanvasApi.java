// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves: label
// mode, which renders items on a canvas and prints the whole canvas at once.
package com.sunmi.printerx.api;

import android.graphics.Bitmap;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.style.BarcodeStyle;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.QrStyle;
import com.sunmi.printerx.style.TextStyle;

import java.util.ArrayList;
import java.util.List;

public class CanvasApi {
    private final PrinterSdk.Printer printer;
    /** What is rendered on the canvas since initCanvas; null before it. */
    private List<String> canvas = null;

    public CanvasApi(PrinterSdk.Printer printer) {
        this.printer = printer;
    }

    public void initCanvas(BaseStyle style) throws SdkException {
        canvas = new ArrayList<>();
        canvas.add(style.toString());
    }

    public void renderText(String text, TextStyle style) throws SdkException {
        render(style + ": " + text);
    }

    public void renderBarCode(String code, BarcodeStyle style) throws SdkException {
        render(style + ": " + code);
    }

    public void renderQrCode(String code, QrStyle style) throws SdkException {
        render(style + ": " + code);
    }

    public void renderBitmap(Bitmap bitmap, BitmapStyle style) throws SdkException {
        render(style + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Prints the canvas count times. */
    public void printCanvas(int count, PrintResult result) throws SdkException {
        for (String item : canvas()) {
            printer.print(item);
        }
        printer.print("copies " + count);
        result.onResult(0, "success");
    }

    private void render(String item) throws SdkException {
        canvas().add(item);
    }

    private List<String> canvas() throws SdkException {
        if (canvas == null) {
            throw new SdkException("canvas not initialised");
        }
        return canvas;
    }
}
