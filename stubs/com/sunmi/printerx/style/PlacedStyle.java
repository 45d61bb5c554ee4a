// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves: the
// position that a style gives its item on a label canvas (0, 0 unless set).
package com.sunmi.printerx.style;

public abstract class PlacedStyle<T extends PlacedStyle<T>> {
    private int posX = 0;
    private int posY = 0;

    @SuppressWarnings("unchecked")
    public T setPosX(int posX) {
        this.posX = posX;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setPosY(int posY) {
        this.posY = posY;
        return (T) this;
    }

    /** The position as text, empty at the default 0, 0. */
    protected String at() {
        return posX == 0 && posY == 0 ? "" : " at " + posX + "," + posY;
    }
}
