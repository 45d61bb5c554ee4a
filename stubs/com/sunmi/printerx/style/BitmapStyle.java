// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves.
package com.sunmi.printerx.style;

public class BitmapStyle extends PlacedStyle<BitmapStyle> {

    public static BitmapStyle getStyle() {
        return new BitmapStyle();
    }

    @Override
    public String toString() {
        return "bitmap" + at();
    }
}
