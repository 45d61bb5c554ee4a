// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves.
package com.sunmi.printerx.style;

public class BarcodeStyle extends PlacedStyle<BarcodeStyle> {
    private int barHeight = 80;

    public static BarcodeStyle getStyle() {
        return new BarcodeStyle();
    }

    public BarcodeStyle setBarHeight(int barHeight) {
        this.barHeight = barHeight;
        return this;
    }

    @Override
    public String toString() {
        return "barcode height " + barHeight + at();
    }
}
