/*
 * CPCL print item: it adds the CPCL-only fields to the shared PrintData ones, all readable only
 * through getters. PrintFactory.createPrintData picks this class when the command type is cpcl and
 * fills the private fields from JSON keys of the same names, such as minDot_w or dpi_h. Keys that
 * are absent leave the ints at 0.
 */
package com.obtalin.uniplugin_printer;

import java.util.List;

/**
 * CPCL 打印数据
 */
public class PrintData_CPCL extends PrintData {
    private int underline;
    private int font;
    /**
     * cpcl and concats stay null, not empty, when their keys are absent, so a reader must test for
     * null before iterating.
     */
    private List<String> cpcl;
    private List<String> concats;
    private int offset;
    private int ratio;
    private int codeType;
    private int minDot_w;
    private int minDot_h;
    private int cap;
    private int tolerant;
    private int density;
    private int qrVersion;
    private int qrScale;
    private int dpi_w;
    private int dpi_h;
    private int qty;

    public int getUnderline() {
        return underline;
    }

    public int getFont() {
        return font;
    }

    public List<String> getCpcl() {
        return cpcl;
    }

    public List<String> getConcats() {
        return concats;
    }

    public int getOffset() {
        return offset;
    }

    public int getRatio() {
        return ratio;
    }

    public int getCodeType() {
        return codeType;
    }

    public int getMinDot_w() {
        return minDot_w;
    }

    public int getMinDot_h() {
        return minDot_h;
    }

    public int getCap() {
        return cap;
    }

    public int getTolerant() {
        return tolerant;
    }

    public int getDensity() {
        return density;
    }

    public int getQrVersion() {
        return qrVersion;
    }

    public int getQrScale() {
        return qrScale;
    }

    public int getDpi_w() {
        return dpi_w;
    }

    public int getDpi_h() {
        return dpi_h;
    }

    public int getQty() {
        return qty;
    }
}
