package com.obtalin.uniplugin_printer;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description tspl打印
 */
public class PrintUtil_TSPL extends BasePrintUtil {


    /**
     * @Description 构造函数
     */
    public PrintUtil_TSPL() {
    }

    /**
     * @param outputStream
     * @Description 构造函数
     */
    public PrintUtil_TSPL(OutputStream outputStream, String charset) throws UnsupportedEncodingException {
        this.outputStream = outputStream;
        this.encoding = charset;
    }

    private OutputStream outputStream = null;
    private String encoding = "UTF-8";
    /*tspl 指令打印数据集合*/
    private List<Object> printDatas = new ArrayList<>();

    /**
     * @param x          横坐标
     * @param y          纵坐标
     * @param font       文字字體
     * @param rotation   旋转角度
     * @param xMul       横向放大倍数
     * @param yMul       纵向放大倍数
     * @param alignment  對齊方式
     * @param content    内容
     * @param bold       是否粗體
     * @Description 绘制文字
     */
    private void drawText(int x, int y, String font, int rotation, int xMul, int yMul, int alignment, int bold, String content) {
        // SETBOLD 1 is added before the TEXT line and SETBOLD 0 after it, so bold covers only this
        // text and does not carry into later commands.
        if (bold > 0) {
            printDatas.add("SETBOLD 1\r\n");
        }
        // alignment is 0-based here and TSPL expects 1-based, so align 0 is sent as 1, 1 as 2 and
        // 2 as 3.
        String tsplInstructions = String.format("TEXT %d, %d, \"%s\", %d, %d, %d, %d, \"%s\"\r\n", x, y, font, rotation, xMul, yMul, alignment + 1, content);
        printDatas.add(tsplInstructions);
        if (bold > 0) {
            printDatas.add("SETBOLD 0\r\n");
        }
    }

    /**
     * @param x          横坐标
     * @param y          纵坐标
     * @param width      块宽度
     * @param height     块高度
     * @param font       文字字体
     * @param rotation   旋转角度
     * @param xMul       横向放大
     * @param yMul       纵向放大
     * @param space      稀疏间距
     * @param justify    对齐方式
     * @param linenum    限制行数
     * @param bold       是否粗体
     * @param content    打印内容
     * @Description 绘制文字
     */
    private void drawBlock(int x, int y, int width, int height, String font, int rotation,
                           int xMul, int yMul, int space, int justify, int linenum, int bold, String content) {

        if (bold > 0) {
            printDatas.add("SETBOLD 1\r\n");
        }
        //BLOCK 148,16,125,22,"TSS24.BF2",0,1,1,0,"RFID I MC:12345678"
        String tsplInstructions = String.format("BLOCK %d, %d, %d, %d, \"%s\", %d, %d, %d, %d, \"%s\"\r\n", x, y, width, height, font, rotation, xMul, yMul, justify + 1, content);
        // justify is shifted by one like alignment in drawText. space and linenum are accepted but
        // take no part in the BLOCK line.
        printDatas.add(tsplInstructions);
        if (bold > 0) {
            printDatas.add("SETBOLD 0\r\n");
        }
    }

    /**
     * @param x             横坐标
     * @param y             纵坐标
     * @param ecc           容错等级  Error correction level  L  M  Q  H
     * @param width         条形码单个条形模块宽度 cell  width 1 - 10
     * @param mode          模式 Input Mode A= Automatic M = Manual
     * @param rotation      旋转角度
     * @param justification 对齐方式 Justification (default
     *                      if not chosen) = 1 Left Justification = 2
     *                      Centering = 3
     * @param model         模板 Model (default if not chosen) =2 Model 1 = 1
     * @param mask          掩码 Mask (default if not chosen) Auto-selected Mask Number: 1~8
     * @param content       打印内容
     * @Description 绘制二维码
     */
    private void drawBarcode2D(int x, int y, String ecc, int width, String mode, int rotation, String justification, String model, String mask, String content) {
        //QRCODE 203,85,H,5,A,90,"20180710090055965"
        printDatas.add(String.format("QRCODE %d,%d,%s,%d,%s,%d,", x, y, ecc, width, mode, rotation));
        // Justification, model and mask are added only when non-empty. Each keeps its trailing
        // comma so the quoted content always stays the last field.
        if (!"".equals(justification)) {
            printDatas.add(justification + ",");
        }
        if (!"".equals(model)) {
            printDatas.add(model + ",");
        }
        if (!"".equals(mask)) {
            printDatas.add(mask + ",");
        }
        // These pieces are separate list entries, but assemble joins them with no separator. The
        // closing quote and CRLF here end the single QRCODE line started above.
        printDatas.add("\"" + content + "\"\r\n");
    }

    /**
     * @param x           x坐标
     * @param y           y坐标
     * @param codeType    编码类型
     * @param height      条码高度
     * @param readable    是否要打印条纹   0    1
     * @param rotation    旋转角度
     * @param narrow      窄条宽度
     * @param wide        宽条宽度
     * @param alignment   对齐方式  0 居左  1 居中  2 居右
     * @param content     打印内容
     * @Description 绘制条形码
     */
    private void drawBarcode(int x, int y, String codeType, int height, int readable, int rotation, int narrow, int wide, int alignment, String content) {

        //BARCODE x, y, "code type", height, readable, rotation, narrow, wide,[alignment,][check_digit,]"content"
        printDatas.add(String.format("BARCODE %d, %d, \"%s\", %d, %d, %d, %d, %d, %d, \"%s\"\r\n", x, y, codeType, height, readable + 1, rotation, narrow, wide, alignment + 1, content));

    }


    /**
     * @param xFrom 起点坐标
     * @param yFrom 起点坐标
     * @param xTo   终点坐标
     * @param yTo   终点坐标
     * @param width 线条宽度
     * @Description 绘制斜线
     */
    private void drawLine(int xFrom, int yFrom, int xTo, int yTo, int width) {
        printDatas.add(String.format("DIAGONAL %d, %d, %d, %d, %d\r\n", xFrom, yFrom, xTo, yTo, width));
    }

    /**
     * @param x      起点坐标
     * @param y      起点坐标
     * @param width  线条宽度
     * @param height 线条高度
     * @Description 绘制直线
     */
    private void drawLine(int x, int y, int width, int height) {
        printDatas.add(String.format("BAR %d, %d, %d, %d \r\n", x, y, width, height));
    }


    /**
     * @param x1     起点坐标x1
     * @param y1     起点坐标y1
     * @param x2     终点坐标x2
     * @param y2     终点坐标y2
     * @param t      线条宽度（画矩形）
     * @param radius 角半径(画圆角)
     * @Description 绘制矩形
     */
    private void drawBox(int x1, int y1, int x2, int y2, int t, int radius) {
        //BOX x_start, y_start, x_end, y_end[, line_thickness[, optional_rounded_corner_radius]]
        printDatas.add(String.format("BOX %d, %d, %d, %d, %d, %d", x1, y1, x2, y2, t, radius) + "\r\n");
    }

    /**
     * @param x      起点坐标x
     * @param y      起点坐标y
     * @param width  区域宽度
     * @param height 区域高度
     * @Description 反转
     */
    private void inverse(int x, int y, int width, int height) {
        printDatas.add(String.format("REVERSE %d, %d, %d, %d \r\n", x, y, width, height));
    }


    /**
     * @param bitmap bitmap
     * @param x      x
     * @param y      y
     * @Description 打印位图
     */
    private void drawImage(Bitmap bitmap, int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to whole bytes, so a width of 100 dots gives 13 bytes per row.
        int bytes = width % 8 == 0 ? width / 8 : width / 8 + 1;//计算一行数据要多少byte表示
        printDatas.add(String.format("BITMAP %d, %d, %d, %d, 0\r\n", x, y, bytes, height));
        byte[] data = Utils.bitmapToBytes(bitmap);
        // invert every bit of the bitmap data
        for (int i = 0; i < data.length; i++) {
            data[i] ^= (byte) 0xFF;
        }
        // The data stays a byte[] so assemble copies it as raw bytes rather than encoding it as
        // text.
        printDatas.add(data);//写入图片数据
        // CRLF ends the BITMAP command after the raw data.
        printDatas.add("\r\n");
    }

    /**
     * @Description 执行标签打印方法指令
     */
    private void exec(List<String> cmds) {
        int length = cmds.size();
        for (int i = 0; i < length; i++) {
            // Commands are given without terminators, and each one gets its own CRLF here.
            String cmd = cmds.get(i) + "\r\n";
            printDatas.add(cmd);//直接将字符指令写进去
        }
    }

    /**
     * @param printDataList
     * @Description 开始打印
     */
    @Override
    public boolean print(List printDataList) throws IOException {
        // An IOException from assemble propagates to the caller. Only a failed write is turned
        // into a false return.
        byte[] data = assemble(printDataList);
        if (data != null) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * @param printDataList
     * @throws IOException
     * @Description 组装tspl指令
     */
    @Override
    public byte[] assemble(List printDataList) throws IOException {
        // The list is recreated on every call, so commands from an earlier assemble are never sent
        // again.
        printDatas = new ArrayList<>();

        for (int i = 0; i < printDataList.size(); i++) {
            // Every element must be a PrintData_TSPL, or the cast throws ClassCastException.
            PrintData_TSPL printData = (PrintData_TSPL) printDataList.get(i);
            String type = printData.getType();
            int width = printData.getWidth();
            int height = printData.getHeight();
            int num = printData.getValue();
            int x = printData.getX();
            int y = printData.getY();
            int rotate = printData.getRotate();
            String printContent = printData.getContent();
            int xMul = printData.getWidthScale();
            int yMul = printData.getHeightScale();
            // Unknown types fall to default and add nothing. A null type makes the string switch
            // throw NullPointerException.
            switch (type) {
                case "tspl":
                    exec(printData.getTspl());
                    break;
                case "country":
                    printDatas.add(String.format("COUNTRY %s\r\n", printContent));
                    break;
                case "codePage":
                    printDatas.add(String.format("CODEPAGE %s\r\n", printContent));
                    break;
                case "size":
                    printDatas.add(String.format("SIZE %d dot,%d dot\r\n", width, height));
                    break;
                case "gap":
                    // GAP takes its two values from the x and y fields.
                    printDatas.add(String.format("GAP %d,%d\r\n", x, y));
                    break;
                case "feedBack":
                    printDatas.add(String.format("BACKFEED %d\r\n", num));
                    break;
                case "speed":
                    printDatas.add(String.format("SPEED %d\r\n", num));
                    break;
                case "density":
                    printDatas.add(String.format("DENSITY %d\r\n", num));
                    break;
                case "direction":
                    // DIRECTION also reuses x and y as its two parameters.
                    printDatas.add(String.format("DIRECTION %d,%d\r\n", x, y));
                    break;
                case "reference":
                    printDatas.add(String.format("REFERENCE %d,%d\r\n", x, y));
                    break;
                case "cls":
                    printDatas.add("CLS \r\n");
                    break;
                case "form":
                    printDatas.add("FORMFEED \r\n");
                    break;
                case "feedDot":
                    printDatas.add(String.format("FEED %d\r\n", num));
                    break;
                case "feedHome":
                    printDatas.add("HOME \r\n");
                    break;
                case "print":
                    // PRINT sends x and y as its two numeric arguments.
                    printDatas.add(String.format("PRINT %d,%d\r\n", x, y));
                    break;
                case "wait":
                    printDatas.add(String.format("DELAY %d\r\n", num));
                    break;
                case "cutPaper":
                    printDatas.add("CUT \r\n");
                    break;
                case "erase":
                    printDatas.add(String.format("ERASE %d, %d, %d, %d \r\n", x, y, width, height));
                    break;
                case "reset":
                    printDatas.add("INITIALPRINTER \r\n");
                    break;
                // setup sends the size with direction and reference fixed at 0,0, and only then
                // CLS. The buffer is cleared after the label settings are in place.
                case "setup":
                    printDatas.add(String.format("SIZE %d dot,%d dot\r\n", width, height));
                    printDatas.add("DIRECTION 0,0\r\n");
                    printDatas.add("REFERENCE 0,0\r\n");
                    printDatas.add("CLS \r\n");
                    break;
                case "barcode":
                    drawBarcode(x, y, printData.getBarcodeType(), height, printData.getTextPos(), rotate, printData.getNarrow(), printData.getWide(), printData.getAlign(), printData.getContent());
                    break;
                case "qrcode":
                    drawBarcode2D(x, y, printData.getTolerant(), printData.getCellWidth(), printData.getMode(), rotate, printData.getJustification(), printData.getModel(), printData.getArea(), printData.getContent());
                    break;
                case "text":
                    drawText(x, y, printData.getFont(), rotate, xMul, yMul, printData.getAlign(), printData.getBold(), printData.getContent());
                    break;
                case "block":
                    drawBlock(x, y, width, height, printData.getFont(), rotate, xMul, yMul, printData.getSpace(), printData.getAlign(), printData.getFit(), printData.getBold(), printData.getContent());
                    break;
                case "image":
                    String imgContent = printData.getContent();
                    // strip a data URI prefix such as "data:image/png;base64,"
                    int index = imgContent.indexOf(";base64,");
                    // The prefix is stripped only when ";base64," starts within the first 20
                    // characters. In "data:image/png;base64,..." it starts at 14, and index + 8
                    // skips the 8 characters of ";base64,".
                    if (index > -1 && index < 20) {
                        imgContent = imgContent.substring(index + 8);
                    }
                    // The decoded bitmap is requested at the item's width and height before it is
                    // turned into BITMAP data.
                    drawImage(Utils.base64ToBitmap(imgContent, width, height), x, y);
                    break;
                case "bar":
                    drawLine(x, y, width, height);
                    break;
                case "line":
                    // The line runs from (x, y) to (x1, y1).
                    drawLine(x, y, printData.getX1(), printData.getY1(), printData.getThickness());
                    break;
                case "box":
                    // The box corners are (x, y) and (x1, y1).
                    drawBox(x, y, printData.getX1(), printData.getY1(), printData.getThickness(), printData.getRadius());
                    break;
                case "circle":
                    printDatas.add(String.format("CIRCLE %d, %d, %d, %d \r\n", x, y, printData.getDiameter(), printData.getThickness()));
                    break;
                case "ellipse":
                    printDatas.add(String.format("ELLIPSE %d, %d, %d, %d, %d\r\n", x, y, width, height, printData.getThickness()));
                    break;
                case "inverse":
                    inverse(x, y, width, height);
                    break;
                default:
            }
        }
        // This text snapshot of the list is only logged below and is not part of the output.
        String dataString = printDatas.toString();
        System.out.println("<<---------------start--------------->>");
        List<Byte> cmds = new ArrayList<>();
        for (Object obj : printDatas) {
            if (obj instanceof String) {
                System.out.println(obj);
                // Only String entries are encoded, using the configured charset, so text commands
                // and their content depend on that setting. byte[] entries pass through unchanged.
                byte[] strData = ((String) obj).getBytes(Utils.getCharset(encoding));
                for (int i = 0; i < strData.length; i++) {
                    cmds.add(strData[i]);
                }
            } else {
                System.out.println("<<bytes数据>>");
                byte[] otherData = (byte[]) obj;
                for (int i = 0; i < otherData.length; i++) {
                    cmds.add(otherData[i]);
                }
            }
        }
        System.out.println(dataString);
        System.out.println("<<----------------end---------------->>");
        // The boxed List<Byte> is copied into a plain byte array in the same order the entries
        // were added.
        byte[] resultData = new byte[cmds.size()];
        for (int i = 0; i < resultData.length; i++) {
            resultData[i] = cmds.get(i);
        }
        return resultData;
    }
}
