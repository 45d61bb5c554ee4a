/*
 * One print item, with getters and no setters. PrintFactory.createPrintData fills its private
 * fields from the JSON keys of the same names, through fastjson's SupportNonPublicField. A key
 * that is absent leaves an int at 0 and a string null.
 */
package com.obtalin.uniplugin_printer;

/**
 * 一条打印数据，由 print 的 options.data 中的一个 JSON 对象而来，键为属性名
 */
public class PrintData {
    /**
     * PrintUtil_SUNMI switches on this string, so an item with no type fails there with a
     * NullPointerException.
     */
    private String type;
    private String content;
    private int width;
    private int height;
    /**
     * PrintUtil_SUNMI reads this by type: as the text size for text, the dot size for qrcode and
     * the copy count for print.
     */
    private int value;
    private int x;
    private int y;
    private int rotate;
    private int widthScale;
    private int heightScale;
    private int bold;
    private int x1;
    private int y1;
    private int textPos;
    private String barcodeType;

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getWidth() {
        return width;
    }

    /**
     * PrintUtil_SUNMI uses this as the canvas height for setup, the bar height for barcode and the
     * scaled height for image.
     */
    public int getHeight() {
        return height;
    }

    public int getValue() {
        return value;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRotate() {
        return rotate;
    }

    public int getWidthScale() {
        return widthScale;
    }

    public int getHeightScale() {
        return heightScale;
    }

    public int getBold() {
        return bold;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getTextPos() {
        return textPos;
    }

    public String getBarcodeType() {
        return barcodeType;
    }
}
