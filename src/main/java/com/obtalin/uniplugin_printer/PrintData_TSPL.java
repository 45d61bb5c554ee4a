/*
 * TSPL print item: it adds the TSPL-only fields to the shared PrintData ones.
 * PrintFactory.createPrintData picks this class for the tspl command type and fills the private
 * fields from JSON keys of the same names.
 */
package com.obtalin.uniplugin_printer;

import java.util.List;

/**
 * TSPL 打印数据
 */
public class PrintData_TSPL extends PrintData {
    private List<String> tspl;
    private int narrow;
    private int wide;
    private int align;
    /**
     * Held as a string here, while the CPCL item holds tolerant as an int, so the same JSON key is
     * read by the command type.
     */
    private String tolerant;
    private int cellWidth;
    private String mode;
    /**
     * These three start as empty strings and keep that value when the JSON lacks their keys. The
     * object is built with its no-argument constructor, which runs these initializers, before the
     * keys are set; the other strings stay null.
     */
    private String justification = "";
    private String model = "";
    private String area = "";
    private String font;
    private int space;
    private int fit;
    private int thickness;
    private int radius;
    private int diameter;

    public List<String> getTspl() {
        return tspl;
    }

    public int getNarrow() {
        return narrow;
    }

    public int getWide() {
        return wide;
    }

    public int getAlign() {
        return align;
    }

    public String getTolerant() {
        return tolerant;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public String getMode() {
        return mode;
    }

    public String getJustification() {
        return justification;
    }

    public String getModel() {
        return model;
    }

    public String getArea() {
        return area;
    }

    public String getFont() {
        return font;
    }

    public int getSpace() {
        return space;
    }

    public int getFit() {
        return fit;
    }

    public int getThickness() {
        return thickness;
    }

    public int getRadius() {
        return radius;
    }

    public int getDiameter() {
        return diameter;
    }
}
