/*
 * Sends print items to a Sunmi built-in printer through the printerx SDK. The constructor used
 * decides the mode: a LineApi prints a ticket line by line, and a CanvasApi draws a label. print
 * walks the items in list order and dispatches on each type. On a canvas, a setup item has to come
 * before the items drawn on it, and a print item sends what has been drawn. A ticket ends with
 * autoOut after the last item.
 */
package com.obtalin.uniplugin_printer;

import android.graphics.Bitmap;
import android.util.Log;

import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.CanvasApi;
import com.sunmi.printerx.api.LineApi;
import com.sunmi.printerx.api.PrintResult;
import com.sunmi.printerx.style.BarcodeStyle;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.QrStyle;
import com.sunmi.printerx.style.TextStyle;

import java.util.List;

/**
 * @Description Sunmi 内置打印机：小票（LineApi 逐行打印）或标签（CanvasApi 画布）
 */
public class PrintUtil_SUNMI {

    /**
     * Only one of these is set by each constructor. Each item tests lineApi first and otherwise
     * uses canvasApi, so an item's type decides the drawing and this field decides ticket or
     * label.
     */
    private LineApi lineApi = null;
    private CanvasApi canvasApi = null;

    /**
     * printerx takes Java strings, so the encoding is not needed.
     */
    public PrintUtil_SUNMI(CanvasApi canvasApi, String encoding) {
        this.canvasApi = canvasApi;
    }

    public PrintUtil_SUNMI(LineApi lineApi, String encoding) {
        this.lineApi = lineApi;
    }

    /**
     * @Description 打印：小票逐项打印后出纸；标签由 setup 建画布，print 打印画布
     */
    public boolean print(List<PrintData> dataList) throws SdkException {
        for (PrintData pdt : dataList) {
            String content = pdt.getContent();
            switch (pdt.getType()) {
                case "setup":
                    if (canvasApi != null) {
                        // A ticket ignores setup, since its lines need no canvas. Absent width or
                        // height reach initCanvas as 0.
                        canvasApi.initCanvas(BaseStyle.getStyle().setWidth(pdt.getWidth()).setHeight(pdt.getHeight()));
                    }
                    break;
                case "text":
                    // A bold above 0 turns bold on. The x and y positions are passed to both
                    // modes.
                    TextStyle textStyle = TextStyle.getStyle().setPosX(pdt.getX()).setPosY(pdt.getY())
                            .setTextSize(pdt.getValue()).enableBold(pdt.getBold() > 0);
                    if (lineApi != null) {
                        lineApi.printText(content, textStyle);
                    } else {
                        canvasApi.renderText(content, textStyle);
                    }
                    break;
                case "barcode":
                    BarcodeStyle barcodeStyle = BarcodeStyle.getStyle().setPosX(pdt.getX()).setPosY(pdt.getY())
                            .setBarHeight(pdt.getHeight());
                    if (lineApi != null) {
                        lineApi.printBarCode(content, barcodeStyle);
                    } else {
                        canvasApi.renderBarCode(content, barcodeStyle);
                    }
                    break;
                case "qrcode":
                    // value sets the dot size of the code, 0 when the key is absent.
                    QrStyle qrStyle = QrStyle.getStyle().setPosX(pdt.getX()).setPosY(pdt.getY()).setDot(pdt.getValue());
                    if (lineApi != null) {
                        lineApi.printQrCode(content, qrStyle);
                    } else {
                        canvasApi.renderQrCode(content, qrStyle);
                    }
                    break;
                case "image":
                    // The image is scaled only when both width and height are above 0, otherwise
                    // it keeps its own size. It may be null when the bytes do not decode to an
                    // image.
                    Bitmap bitmap = Utils.base64ToBitmap(content, pdt.getWidth(), pdt.getHeight());
                    BitmapStyle bitmapStyle = BitmapStyle.getStyle().setPosX(pdt.getX()).setPosY(pdt.getY());
                    if (lineApi != null) {
                        lineApi.printBitmap(bitmap, bitmapStyle);
                    } else {
                        canvasApi.renderBitmap(bitmap, bitmapStyle);
                    }
                    break;
                case "print":
                    if (canvasApi != null) {
                        // value is the number of copies, 1 when not given.
                        canvasApi.printCanvas(pdt.getValue() > 0 ? pdt.getValue() : 1, new PrintResult() {
                            @Override
                            public void onResult(int resultCode, String message) {
                                Log.d("PrintUtil_SUNMI", "printCanvas: " + resultCode + " " + message);
                            }
                        });
                    }
                    break;
                // Types not listed here are skipped without a message.
                default:
            }
        }
        if (lineApi != null) {
            // Only a ticket feeds the paper out, and only once after all its items.
            lineApi.autoOut();
        }
        // The answer is true whenever the loop completes; a failure shows only as an SdkException
        // thrown from an SDK call.
        return true;
    }
}
