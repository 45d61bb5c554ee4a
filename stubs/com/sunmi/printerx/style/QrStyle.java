// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves.
package com.sunmi.printerx.style;

public class QrStyle extends PlacedStyle<QrStyle> {
    private int dot = 4;

    public static QrStyle getStyle() {
        return new QrStyle();
    }

    /** The size of one QR module, in dots. */
    public QrStyle setDot(int dot) {
        this.dot = dot;
        return this;
    }

    @Override
    public String toString() {
        return "qrcode dot " + dot + at();
    }
}
