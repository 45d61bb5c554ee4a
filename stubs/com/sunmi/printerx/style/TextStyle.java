// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves.
package com.sunmi.printerx.style;

public class TextStyle extends PlacedStyle<TextStyle> {
    private int textSize = 24;
    private boolean bold = false;

    public static TextStyle getStyle() {
        return new TextStyle();
    }

    public TextStyle setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextStyle enableBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    @Override
    public String toString() {
        return "text " + textSize + (bold ? " bold" : "") + at();
    }
}
