/*
 * Turns a list of PrintData_CPCL items into CPCL command text and sends it to a printer stream as
 * encoded bytes. assemble resets a shared StringBuilder and walks the list in order. It dispatches
 * each item's type string to a private helper, and every helper appends one or more
 * CRLF-terminated command lines to that buffer. The buffer is then encoded with the configured
 * charset, and print writes the result to outputStream in a single write. The list order is
 * therefore the command order, and nothing such as the setup header or PRINT is added unless the
 * list contains it.
 */
package com.obtalin.uniplugin_printer;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class PrintUtil_CPCL extends BasePrintUtil {

	/**
	 * Must be set before print is called; the no-argument constructor leaves it null.
	 */
	public OutputStream outputStream=null;
    /**
     * Charset name used by getBytes at the end of assemble; an unknown name makes assemble return
     * null, so print returns false.
     */
    public String encoding = "gbk";
    /**
     * Shared output of every helper; assemble replaces it at the start of each call, so helpers
     * only build commands for the current list.
     */
    private StringBuilder printDatas=new StringBuilder();

    //Construction method
    public PrintUtil_CPCL(){ }

    /**
     * Stores both values as given; the encoding name is only checked later, when assemble encodes
     * the buffer.
     */
    public PrintUtil_CPCL(OutputStream out,String encoding) throws UnsupportedEncodingException {

        this.outputStream=out;
        this.encoding=encoding;
    }

    /**
     * width is not part of the "!" header line; it becomes a separate PAGE-WIDTH line. For
     * example, setup(0,200,200,576,400,1) appends "! 0 200 200 400 1" and then "PAGE-WIDTH 576".
     */
    private void setup(int offset, int dpi_w, int dpi_h, int width, int height, int qty){
        String  setup= String.format("! %d %d %d %d %d\r\n",offset, dpi_w, dpi_h,height,qty);
        printDatas.append(setup);
        setPageWidth(width);
    }
    private void setPageWidth(int width){

        // A zero or negative width appends nothing.
        if(width>0){
            String  width_s= String.format("PAGE-WIDTH %d\r\n",width);
            printDatas.append(width_s);
        }
    }
    private void pageRight(){
        printDatas.append("BAR-SENSE\r\n");
    }
    private void pageLeft(){
        printDatas.append("BAR-SENSE LEFT\r\n");
    }
    private void pageEnd(){
        printDatas.append("GAP-SENSE\r\n");
    }
    /**
     * assemble passes true only when the item's value is 1.
     */
    private void setCut(boolean partial){
        printDatas.append(String.format("%s\r\n",partial?"PARTIAL-CUT":"CUT"));
    }
    private void setCharSpace(int space){
        printDatas.append(String.format("SETSP %d\r\n",space));
    }
    /**
     * Negative scales are clamped to 0; assemble calls this with 0,0 to reset the scale after
     * scaled text.
     */
    private void setFontScale(int x,int y){
        if(x<0)x=0;
        if(y<0)y=0;
        printDatas.append(String.format("SETMAG %d %d\r\n",x,y));
    }
    /**
     * 1 selects CENTER and 2 selects RIGHT; any other value, including 0 or a negative, selects
     * LEFT.
     */
    private void setAlign(int align){
        String prefix="LEFT";
        if(align==1){prefix="CENTER";}
        else if(align==2){prefix="RIGHT";}

        printDatas.append(String.format("%s\r\n",prefix));
    }
    /**
     * Any other angle appends nothing.
     */
    private void zprotate(int rotate){

        if(rotate==90||rotate==180||rotate==270)
            printDatas.append(String.format("ZPROTATE %d\r\n",rotate));

    }
    /**
     * Each style that is switched on before the TEXT line is switched off after it, so underline,
     * bold and multiline settings apply only to this text. For example, bold 2, rotate 90, font 4,
     * size 0, x 10, y 20 and "Hi" give "SETBOLD 2", "TEXT90 4 0 10 20 Hi" and "SETBOLD 0".
     */
    private void drawText(String text, int bold, int underline, int multilineHeight, int rotate, int font, int x, int y, int size, boolean back){
        if(underline>0)printDatas.append("UNDERLINE ON\r\n");
        if(bold>0)printDatas.append(String.format("SETBOLD %d\r\n",bold));
        if(multilineHeight>0)printDatas.append(String.format("ML %d\r\n",multilineHeight));
        String txtPfix=(back?"BKTEXT":"TEXT");
        // Only 90/180/270 are valid rotations; anything else prints unrotated
        if(rotate==90||rotate==180||rotate==270)
            txtPfix+=rotate;
        // The text is appended as is, so a line break inside it would start a new command line.
        String cmdtext=String.format(txtPfix+" %d %d %d %d %s\r\n",font,size,x,y,text);
        printDatas.append(cmdtext);
        if(multilineHeight>0)printDatas.append("ENDML\r\n");
        if(underline>0)printDatas.append("UNDERLINE OFF\r\n");
        if(bold>0)printDatas.append("SETBOLD 0\r\n");
    }
    /**
     * assemble passes the item's x and y as n1 and n2. Each list entry becomes its own line
     * between the header and ENDCONCAT, and an empty list still writes both.
     */
    private void drawConcat(boolean horizontal, int n1, int n2, List<String> text){
        String pfix = ((horizontal) ? "CONCAT" : "VCONCAT") + " %d %d\r\n";
        printDatas.append(String.format(pfix, n1, n2));
        for (int i = 0; i < text.size(); i++) {
            printDatas.append(String.format("%s\r\n", text.get(i)));
        }
        printDatas.append("ENDCONCAT\r\n");
    }

    /**
     * type 0 writes PDF-417, where tolerant fills the S field. Type 1 writes DataMatrix, always
     * with the BARCODE prefix. Any other type writes QR, where tolerant 1, 2 or 3 picks M, Q or H
     * and any other value picks L. For example, QR at 10,20 with version 2, scale 6, tolerant 2
     * and "abc" gives "BARCODE QR 10 20 M 2 U 6", "QA,abc" and "ENDQR".
     */
    private void drawBarcode2D(boolean horizontal, int type, int x, int y, int xd, int yd, int cap, int tolerant, int density, int qrVersion, int qrScale, String qrcode) {
        String pfix = (horizontal) ? "BARCODE" : "VBARCODE";
        if (type == 0) {
            pfix += " PDF-417";
            printDatas.append(String.format(pfix + " %d %d XD %d YD %d C %d S %d\r\n%s\r\nENDPDF\r\n", x, y, xd, yd, cap, tolerant, qrcode));
        } else if (type == 1) {
            printDatas.append(String.format("BARCODE DATAMATRIX %d %d H %d \r\n%s\r\nENDDATAMATRIX\r\n", x, y, density, qrcode));
        } else {
            pfix += " QR";
            String levels = "LA,";
            if (tolerant == 1) levels = "MA,";
            else if (tolerant == 2) levels = "QA,";
            else if (tolerant == 3) levels = "HA,";
            printDatas.append(String.format(pfix + " %d %d M %d U %d\r\n%s%s\r\nENDQR\r\n", x, y, qrVersion, qrScale, levels, qrcode));
        }
    }

    /**
     * Writes one line with the fields in the order type, width, ratio, height, x, y, data.
     */
    private void drawBarcode(boolean horizontal, String type, int width, int ratio, int height, int x, int y, String data) {
        String pfix = (horizontal) ? "BARCODE" : "VBARCODE";
        printDatas.append(String.format(pfix +" %s %d %d %d %d %d %s\r\n", type, width, ratio, height, x, y, data));
    }

    /**
     * A positive textpos turns human-readable text on with the given font, size and offset; zero
     * or less turns it off, which is how assemble resets it after a code.
     */
    private void drawBarcodeText(int textpos, int f, int size, int offset) {
        if (textpos > 0) {
            printDatas.append(String.format("BARCODE-TEXT %d %d %d\r\n", f, size, offset));
        } else {
            printDatas.append("BARCODE-TEXT OFF\r\n");
        }
    }

    private void drawLine(int x1, int y1, int x2, int y2, int t) {
        printDatas.append(String.format("LINE %d %d %d %d %d\r\n", x1, y1, x2, y2, t));
    }

    private void drawBox(int x1, int y1, int x2, int y2, int t) {
        printDatas.append(String.format("BOX %d %d %d %d %d\r\n", x1, y1, x2, y2, t));
    }
    private void inverse(int x1, int y1, int x2, int y2, int t){
        printDatas.append(String.format("INVERSE-LINE %d %d %d %d %d\r\n",x1,y1,x2,y2,t));
    }

    /**
     * srcW rounds the width up to whole bytes, so 100 pixels give 13 bytes per row. The indexing
     * expects bitmapToBytes to return height*srcW bytes. Each pixel row is written as its own EG
     * or VEG command one dot high at y+i.
     */
    private void drawImage(boolean horizontal, Bitmap bitmap, int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int srcW = (width + 7) / 8;
        byte[] bits = Utils.bitmapToBytes(bitmap);

        for (int i = 0; i < height; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < srcW; j++) {
                sb.append(Utils.ByteToString(bits[i * srcW + j]));
            }
            String pfix = (horizontal) ? "EG" : "VEG";
            printDatas.append(String.format("%s %d %d %d %d %s\r\n", pfix,srcW, 1, x, y + i, sb.toString()));
        }
    }

    /**
     * Raw command lines from the caller are appended unchanged, each followed by CRLF.
     */
    private void exec(List<String> cpcl) {
        int len = cpcl.size();
        for (int i = 0; i < len; i++)
            printDatas.append(cpcl.get(i) + "\r\n");
    }

    /**
     * Output code to printer
     */
    @Override
    public boolean print(List dataList) throws IOException {

        // Returns false when assemble gives null or the write throws an IOException; the stream is
        // neither flushed nor closed here.
        byte[] datas = assemble(dataList);
        if (datas != null) {
            try {
                outputStream.write(datas);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Print data assembly
     */
    @Override
    public byte[] assemble(List dataList) throws IOException {
        // A fresh buffer ensures the output holds only this list's commands.
        printDatas=new StringBuilder();
        for (int i = 0; i < dataList.size(); i++) {

            // Every element must be a PrintData_CPCL, or the cast throws ClassCastException.
            PrintData_CPCL  pdt = (PrintData_CPCL) dataList.get(i);
            String type = pdt.getType();
            // These shared fields change meaning per case: height is the multiline height for
            // text, value is the font size for text and the text size for codes, and width is the
            // thickness for line, box and inverse.
            int width = pdt.getWidth();
            int height = pdt.getHeight();
            int value=pdt.getValue();
            int xnum= pdt.getX();
            int ynum= pdt.getY();
            int rotate= pdt.getRotate();
            switch (type) {
                case "bktext":
                case "text":
                    int wratio=pdt.getWidthScale();
                    int hratio=pdt.getHeightScale();
                    // Scaling is written only when a ratio is positive. It is reset to 0 0
                    // afterwards so that later text is not magnified.
                    if(wratio>0||hratio>0) {
                          this.setFontScale(wratio,hratio);
                    }
                    this.drawText(pdt.getContent(), pdt.getBold(), pdt.getUnderline(), height, rotate, pdt.getFont(), xnum, ynum, value, "bktext".equals(type));
                    if (wratio > 0 || hratio > 0) {
                        this.setFontScale(0, 0);
                    }
                    break;
                case "image":
                    String data = pdt.getContent();
                    // The data-URI prefix is stripped only when ";base64," appears within the
                    // first 20 characters, and +8 skips that marker. For example, in
                    // "data:image/png;base64,AAAA" the marker is at index 14, so "AAAA" is kept.
                    int n = data.indexOf(";base64,");
                    if (n > -1 && n < 20) {
                        data = data.substring(n + 8);
                    }
                    Bitmap bitmap = Utils.base64ToBitmap(data,width,height);
                    // A rotate of 0 selects the horizontal command and any other value selects the
                    // vertical one; concat, barcode and qrcode use the same rule.
                    this.drawImage(rotate == 0, bitmap,xnum, ynum);

                    break;
                case "cpcl":
                    this.exec(pdt.getCpcl());
                    break;
                case "zprotate":
                    this.zprotate(rotate);
                    break;
                case "concat":
                    this.drawConcat(rotate==0, xnum, ynum, pdt.getConcats());
                    break;
                case "cutPaper":
                    this.setCut(value==1);
                    break;

                case "line":
                    // x,y is the start point, x1,y1 is the end point and width is the thickness;
                    // box and inverse use the same fields.
                    this.drawLine(xnum,ynum,pdt.getX1(),pdt.getY1(),width);
                    break;
                case "box":
                    this.drawBox(xnum,ynum,pdt.getX1(),pdt.getY1(),width);
                    break;
                case "barcode":
                    // Barcode text is switched on just before the barcode and off just after it,
                    // so it never carries over to later codes.
                    if(pdt.getTextPos()>0) {
                        this.drawBarcodeText(pdt.getTextPos(), pdt.getFont(), value, pdt.getOffset());
                    }
                    this.drawBarcode(rotate==0, pdt.getBarcodeType(),width,pdt.getRatio(),height,xnum,ynum,pdt.getContent());
                    if(pdt.getTextPos()>0) {
                        this.drawBarcodeText(0,0,0,0);
                    }
                    break;

                case "qrcode":
                    if(pdt.getTextPos()>0) {
                        this.drawBarcodeText(pdt.getTextPos(), pdt.getFont(), value, pdt.getOffset());
                    }
                    this.drawBarcode2D(rotate==0,pdt.getCodeType(),xnum,ynum,pdt.getMinDot_w(),pdt.getMinDot_h(),pdt.getCap(),pdt.getTolerant(),pdt.getDensity(),pdt.getQrVersion(),
                            pdt.getQrScale(),pdt.getContent());
                    if(pdt.getTextPos()>0) {
                        this.drawBarcodeText(0,0,0,0);
                    }
                    break;
                case "preFeed":
                    printDatas.append(String.format("PREFEED %d\r\n",value));
                    break;
                case "abort":
                     printDatas.append("ABORT\r\n");
                    break;
                case "wait":
                    printDatas.append(String.format("WAIT %d\r\n",value));
                    break;
                case "setup":
                    this.setup(pdt.getOffset(),pdt.getDpi_w(),pdt.getDpi_h(),width,height,pdt.getQty());
                    break;
                case "inverse":
                    this.inverse(xnum,ynum,pdt.getX1(),pdt.getY1(),width);
                    break;
                case "contrast":
                    printDatas.append(String.format("CONTRAST %d\r\n",value));
                    break;
                case "speed":
                    printDatas.append(String.format("SPEED %d\r\n",value));
                    break;
                // The type string "from" is what produces the FORM command.
                case "from":
                    printDatas.append("FORM\r\n");
                    break;
                case "background":
                    printDatas.append(String.format("BACKGROUND %d\r\n",value));

                    break;
                case "postFeed":
                    printDatas.append(String.format("POSTFEED %d\r\n",value));
                    break;
                case "print":
                    printDatas.append("PRINT\r\n");
                    break;
                case "pageRight":
                    this.pageRight();
                    break;
                case "pageLeft":
                    this.pageLeft();
                    break;
                case "end":
                    printDatas.append("END\r\n");
                    break;
                case "setCharSpace":
                    this.setCharSpace(value);
                    break;
                case "setPageWidth":
                    this.setPageWidth(width);
                    break;
                case "setAlign":
                    this.setAlign(value);
                    break;
                case "pageEnd":
                    this.pageEnd();
                    break;

            }
        }
        // The full command text is logged to standard output before it is encoded.
        try {

            String txt= printDatas.toString();
            System.out.println("<<---------------start--------------->>");
            System.out.println(txt);
            System.out.println("<<----------------end---------------->>");
            return txt.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }




}
