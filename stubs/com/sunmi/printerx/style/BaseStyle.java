// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves: the size
// of a label canvas.
package com.sunmi.printerx.style;

public class BaseStyle {
    private int width = 0;
    private int height = 0;

    public static BaseStyle getStyle() {
        return new BaseStyle();
    }

    public BaseStyle setWidth(int width) {
        this.width = width;
        return this;
    }

    public BaseStyle setHeight(int height) {
        this.height = height;
        return this;
    }

    @Override
    public String toString() {
        return "canvas " + width + "x" + height;
    }
}
