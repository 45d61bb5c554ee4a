/*
 * Turns a list of PrintData entries into a byte stream of printer control sequences, written
 * through a buffered wrapper of the stream given to the constructor. print walks the list,
 * switches on each entry's type string and calls a private helper; that helper fills the shared
 * _cmd scratch array and writes only the prefix it needs. The stream is flushed once, after the
 * last entry. Text helpers pad columns by GB2312 byte width, and image entries are base64-decoded,
 * scaled or centred, then converted by ImageConvert_dingzhi. A separate static path sends a fixed
 * three-byte status request and polls the input stream for a two-byte reply.
 */
package com.obtalin.uniplugin_printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

public class PrintUtil_dingzhi extends BasePrintUtil {
    /**
     * Used by drawLine, drawImage and printImage, each calling CovertImageVertical with the
     * arguments 128 and 8.
     */
    private ImageConvert imageConvert = new ImageConvert();
    /**
     * Stays null under the no-argument constructor, so every helper that writes here throws
     * NullPointerException on such an instance; bytes reach the device only when the buffer fills
     * or print flushes.
     */
    private BufferedOutputStream outputStream = null;
    private OutputStreamWriter mWriter = null;
    /**
     * Read only by printSpace; writeText and drawBarcode2D encode with GBK whatever this holds.
     */
    private String encoding = "gbk";

    /**
     * Scratch buffer shared by every helper, which overwrites its leading bytes and writes just
     * that prefix, so stale bytes past the prefix never leave; the longest prefix used is 7 bytes,
     * in drawBarcode2D. Two print calls running at once on one instance would mix their bytes
     * here.
     */
    protected byte[] _cmd = {0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Total row width in GB2312 bytes that twoColumnStr pads to; LEFT_LENGTH and RIGHT_LENGTH
     * split the same width for threeColumnStr, and LEFT_TEXT_MAX_LENGTH is a character count, not
     * a byte count.
     */
    private int LINE_BYTE_SIZE = 32;
    private int LEFT_LENGTH = 16;
    private int RIGHT_LENGTH = 16;
    private int LEFT_TEXT_MAX_LENGTH = 5;

    public PrintUtil_dingzhi() {
    }

    /**
     * The reset sequence is written into the buffer at once but stays there until the first flush
     * in print.
     */
    public PrintUtil_dingzhi(OutputStream outputStream, String encoding) throws IOException {
        this.outputStream = new BufferedOutputStream(outputStream);
        this.encoding = encoding;
        mWriter = new OutputStreamWriter(outputStream, encoding);

        resetPrinter();
    }

    /**
     * Returns -1 when a reply is not complete within the timeout, 1 or 16 when the matching status
     * bit is set, and 0 after times polls without either; times of 0 returns 0 without sending
     * anything.
     */
    public static int getState(OutputStream out, InputStream in, int timeoutMillis, int times) throws IOException {
        return get_state(out, in, timeoutMillis, times);
    }

    private static int get_state(OutputStream out, InputStream in, int timeoutMillis, int times) throws IOException {
        byte[] status = new byte[]{0,0};

        // Each pass sends the request, waits for a reply, then sleeps 250 ms; bits 0x02, 0x04 and
        // 0x08 are tested but change nothing, so the loop keeps polling.
        while (times != 0) {

            if (!get_state_base(out, in, status, timeoutMillis)) {
                return -1;
            }

            //检查打印机状态
            if ((status[0] & 0x01) != 0)
                return 1;//打印机缺纸

            if ((status[0] & 0x02) != 0) {} //打印头过热

            if ((status[0] & 0x04) != 0) {} //打印头松开

            if ((status[0] & 0x08) != 0) {} //切刀错误

            if ((status[0] & 0x10) != 0)
                return 16; //打印机电压错误

            // An interrupt is printed and ignored, so polling continues until times runs out.
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            times--;
        }

        return 0;
    }

    private static boolean get_state_base(OutputStream out, InputStream in,
                                byte[] status, int timeoutMillis) throws IOException {
        byte[] states_get =  new byte[]{0x10, 0x04, 0x05};  //查询打印机用途的状态指令

        out.write(states_get, 0, states_get.length);

        // Succeeds only when exactly two reply bytes arrive, which fill status[0] and status[1].
        return read(in, status, 0, 2, timeoutMillis);               //从接收回来的数据中获取打印机用途的状态
    }

    /**
     * Polls available() every 20 ms until length bytes have arrived or the timeout passes; a
     * timeout below 200 ms is raised to 200, so 50 becomes 200. Any exception, including an
     * interrupted sleep, yields false.
     */
    private static boolean read(InputStream in, byte[] buffer, int offset, int length, int timeoutMillis) {
        int recv_len = 0;                                           //已接收的数据长度
        int recv_1time;                                             //本次已接收的数据长度
        if(timeoutMillis < 200){
            timeoutMillis = 200;
        }

        try {
            long starttime = SystemClock.elapsedRealtime();         //开始接收数据的时间

            while (true) {
                if (in.available() > 0) {
                    // Asks for no more than the bytes still missing, so the read never runs past
                    // offset + length.
                    recv_1time = in.read(buffer, offset + recv_len, length - recv_len);
                    recv_len += recv_1time;
                }

                if (recv_len == length) {
                    return true;
                }

                // Checked after a read attempt, so bytes that arrive just before the deadline
                // still complete the reply.
                if ((SystemClock.elapsedRealtime() - starttime) > timeoutMillis) {
                    return false;
                }

                Thread.sleep(20);
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void resetPrinter() throws IOException {
        _cmd[0] = (byte) 0x1b;
        _cmd[1] = (byte) 0x40;
        outputStream.write(_cmd, 0, 2);
    }

    /**
     * Widths below 24 are raised to 24, then sent as a 16-bit little-endian value: 384 becomes
     * 0x80, 0x01.
     */
    private void setPage(int width_dot) throws IOException {
        if (width_dot < 24) {
            width_dot = 24;
        }

        _cmd[0] = (byte) 0x1e;
        _cmd[1] = (byte) 0x20;
        _cmd[2] = (byte) width_dot;
        _cmd[3] = (byte) (width_dot >> 8);
        outputStream.write(_cmd, 0, 4);
    }

    /**
     * Each argument is cut to its low byte; print fills index, on_time and off_time from value, x
     * and y.
     */
    private void pulse(int index, int on_time, int off_time) throws IOException {
        _cmd[0] = 0x1b;
        _cmd[1] = 0x70;
        _cmd[2] = (byte) index;
        _cmd[3] = (byte) on_time;
        _cmd[4] = (byte) off_time;
        outputStream.write(_cmd, 0, 5);
    }

    //水平打印位置向后移动一个横向制表位，使打印字符对齐横向制表位。
    private void moveTab() throws IOException {
        _cmd[0] = 0x09;
        outputStream.write(_cmd, 0, 1);
    }

    //回车换行
    private void feedEnter() throws IOException {
        _cmd[0] = 0x0d;
        _cmd[1] = 0x0a;
        outputStream.write(_cmd, 0, 2);
    }

    /**
     * Only the low byte of lines is sent, so 256 goes out as 0; feedDots and feedBack cut their
     * argument the same way.
     */
    private void feedLines(int lines) throws IOException {
        _cmd[0] = 0x1b;
        _cmd[1] = 0x64;
        _cmd[2] = (byte) lines;
        outputStream.write(_cmd, 0, 3);
    }

    private void feedDots(int dots) throws IOException {
        _cmd[0] = 0x1b;
        _cmd[1] = 0x4a;
        _cmd[2] = (byte) dots;
        outputStream.write(_cmd, 0, 3);
    }

    private void feedBack(int dots) throws IOException {
        _cmd[0] = 0x1c;
        _cmd[1] = 0x4a;
        _cmd[2] = (byte) dots;
        outputStream.write(_cmd, 0, 3);
    }

    //页模式下，在打印区域中，打印数据和打印完毕后，向右(顺着文字打印方向)打印并传送打印数据
    private void pageRight() throws IOException {
        _cmd[0] = 0x0c;
        outputStream.write(_cmd, 0, 1);
    }

    private void pageLeft() throws IOException {
        _cmd[0] = 0x0e;
        outputStream.write(_cmd, 0, 1);
    }

    private void pageEnd() throws IOException {
        _cmd[0] = 0x1d;
        _cmd[1] = 0x0c;
        outputStream.write(_cmd, 0, 2);
    }

    /**
     * print passes value == 1, so only a value of 1 selects the 0x6d form.
     */
    private void setCut(boolean isAllCut) throws IOException {
        _cmd[0] = 0x1b;
        _cmd[1] = (byte) (isAllCut ? 0x6d : 0x69);
        outputStream.write(_cmd, 0, 2);
    }
    

    /**
     * A negative space sends the two-byte form with no value; 0 and above send the three-byte form
     * with the low byte. printImage uses 0 and then -1 to restore the two-byte setting.
     */
    private void setLineSpace(int space) throws IOException {
        _cmd[0] = 0x1b;
        _cmd[1] = 0x32;
        if (space > -1) {
            _cmd[1] = 0x33;
            _cmd[2] = (byte) space;
        }
        outputStream.write(_cmd, 0, space > -1 ? 3 : 2);
    }

    /**
     * Values outside 0..255 are dropped without writing anything.
     */
    private void setCharSpace(int space) throws IOException {
        if (space < 0 || space > 0xff)
            return;

        _cmd[0] = 0x1b;
        _cmd[1] = 0x20;
        _cmd[2] = (byte) space;
        outputStream.write(_cmd, 0, 3);
    }

    /**
     * Sent as a 16-bit little-endian value, so 300 goes out as 0x2C, 0x01; values outside 0..65535
     * write nothing.
     */
    private void setLeftMargin(int margin) throws IOException {
        if (margin < 0 || margin > 0xffff)
            return;

        _cmd[0] = 0x1d;
        _cmd[1] = 0x4c;
        _cmd[2] = (byte) (margin);
        _cmd[3] = (byte) (margin >> 8);
        outputStream.write(_cmd, 0, 4);
    }
    
    /**
     * Sends nothing unless the stops are non-zero and strictly increasing, so {8, 16, 16} or {0,
     * 8} is dropped whole; otherwise writes the two-byte header, one low byte per stop, then a
     * zero terminator. A null array throws.
     */
    private void setTab(int[] tabs) throws IOException {
        if (tabs.length == 0)
            return;
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == 0) {
                return;
            }
            if (i != tabs.length - 1 && tabs[i] >= tabs[i + 1]) {
                return;
            }
        }
        byte[] buf = new byte[]{0x1b, 0x44};
        outputStream.write(buf, 0, buf.length);
        buf = new byte[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            buf[i] = (byte) tabs[i];
        }
        outputStream.write(buf, 0, buf.length);
        // The tab bytes have already been written, so reusing buf for the terminator does not
        // alter them.
        buf[0] = 0x00;
        outputStream.write(buf[0]);
    }

    private void setAlign(int align) throws IOException {
        _cmd[0] = 0x1b;
        _cmd[1] = 0x61;
        _cmd[2] = (byte) (align);
        outputStream.write(_cmd, 0, 3);
    }
    

    /**
     * Packs x into the low 9 bits and y above them: x = 10, y = 2 gives 10 | 1024 = 1034, sent as
     * 0x0A, 0x04. Out-of-range values send nothing, so the following content prints at the current
     * position.
     */
    private void setPosition(int x, int y) throws IOException {
        if ((x < 0) | (x > 0x1ff) | (y < 0) | (y > 0x7f))
            return;
        int mod = x | (y << 9);

        _cmd[0] = 0x1b;
        _cmd[1] = 0x24;
        _cmd[2] = (byte) (mod);
        _cmd[3] = (byte) (mod >> 8);

        outputStream.write(_cmd, 0, 4);
    }

    private void writeNULL() throws IOException {
        _cmd[0] = 0x00;
        outputStream.write(_cmd, 0, 1);
    }

    /**
     * Writes the GBK bytes followed by one zero byte; if GBK is unsupported, nothing is written,
     * not even the zero.
     */
    private void writeText(String text) throws IOException {
        byte[] datas = null;
        try {
            datas = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        outputStream.write(datas, 0, datas.length);
        writeNULL();
    }

    /**
     * A length of 0 or below writes an empty array.
     */
    private void printSpace(int length) throws IOException {
        StringBuffer space = new StringBuffer();
        for (int i = 0; i < length; i++) {
            space.append(" ");
        }
        outputStream.write(space.toString().getBytes(encoding));
    }

    //bold:是否加粗
    //size：文字大小
    //underline：是否有下划线
    //align:对齐方向
    private void printText(String text,
                           boolean bold,
                           int size,
                           boolean underline,
                           int align
    ) throws IOException {
        // Each style is sent only when asked for (size above 0, align in 0..3), but all four are
        // sent as 0 after the text, so no style carries over to the next entry.
        if (bold) {
            _cmd[0] = 0x1b;
            _cmd[1] = 0x45;
            _cmd[2] = 0x01;
            outputStream.write(_cmd, 0, 3);
        }
        if (size > 0) {
            _cmd[0] = 0x1b;
            _cmd[1] = 0x21;
            _cmd[2] = (byte) size;
            outputStream.write(_cmd, 0, 3);
        }
        if (underline) {
            _cmd[0] = 0x1b;
            _cmd[1] = 0x2d;
            _cmd[2] = 0x01;
            outputStream.write(_cmd, 0, 3);
        }
        if (align >= 0 && align < 4) {
            _cmd[0] = 0x1b;
            _cmd[1] = 0x56;
            _cmd[2] = (byte)align;
            outputStream.write(_cmd, 0, 3);
        }
        writeText(text);

        _cmd[0] = 0x1b;
        _cmd[1] = 0x45;
        _cmd[2] = 0x00;
        outputStream.write(_cmd, 0, 3);

        _cmd[0] = 0x1b;
        _cmd[1] = 0x21;
        _cmd[2] = 0x00;
        outputStream.write(_cmd, 0, 3);

        _cmd[0] = 0x1b;
        _cmd[1] = 0x2d;
        _cmd[2] = 0x00;
        outputStream.write(_cmd, 0, 3);

        _cmd[0] = 0x1b;
        _cmd[1] = 0x56;
        _cmd[2] = 0x00;
        outputStream.write(_cmd, 0, 3);
    }

    private void printText(String leftText,
                           String rightText,
                           boolean bold,
                           int size,
                           boolean underline,
                           int align
    ) throws IOException {
        // Pads both strings into one row with twoColumnStr and prints it as a single text run with
        // one style.
        printText(twoColumnStr(leftText, rightText),
                bold,
                size,
                underline,
                align
        );
    }

    private void printText(String leftText,
                           String middleText,
                           String rightText,
                           boolean bold,
                           int size,
                           boolean underline,
                           int align) throws IOException {
        // Lays the three strings out with threeColumnStr, so the left one may be cut to five
        // characters plus "..".
        printText(threeColumnStr(leftText, middleText, rightText),
                bold,
                size,
                underline,
                align
        );
    }

    private void setUnit(int unit) throws IOException {
        _cmd[0] = 0x1d;
        _cmd[1] = 0x77;
        _cmd[2] = (byte) unit;
        outputStream.write(_cmd, 0, 3);
    }

    private void barcode2DType(int code) throws IOException {
        _cmd[0] = 0x1d;
        _cmd[1] = 0x5a;
        _cmd[2] = (byte) code;
        outputStream.write(_cmd, 0, 3);
    }

    //set the position to print, left, center, right
    private void setBarCodeTextAlign(int align) throws IOException {
        _cmd[0] = 0x1b;
        _cmd[1] = 0x61;
        _cmd[2] = (byte) align;
        outputStream.write(_cmd, 0, 3);
    }

    private void setBarCodeHeight(int height) throws IOException {
        _cmd[0] = 0x1d;
        _cmd[1] = 0x68;
        _cmd[2] = (byte) height;
        outputStream.write(_cmd, 0, 3);
    }

    private void setBarCodeTextPosition(int textPos) throws IOException {
        _cmd[0] = 0x1d;
        _cmd[1] = 0x48;
        _cmd[2] = (byte) textPos;
        outputStream.write(_cmd, 0, 3);
    }

    private void setBarCodeTextSize(int textSize) throws IOException {
        _cmd[0] = 0x1d;
        _cmd[1] = 0x66;
        _cmd[2] = (byte) textSize;
        outputStream.write(_cmd, 0, 3);
    }

    /**
     * Unit and type are sent first, then a header: level_choose is 1 for type 0, width for type 10
     * and 0 otherwise, then width, a fixed 3, and the GBK byte count as little-endian 16 bits
     * ("ABC" gives 3, 0). writeText re-encodes the same string, so the count matches the data that
     * follows, plus its trailing zero.
     */
    private void drawBarcode2D(int unit, int level, int width, String barcodeText) throws IOException {
        setUnit(unit);
        barcode2DType(level);

        int level_choose = 0;
        if(level == 0) level_choose = 1;
        else if(level == 10) level_choose = width;

        byte[] datas = null;
        try {
            datas = barcodeText.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // Empty content stops here, after unit and type have already been sent.
        if(datas.length == 0) return;

        _cmd[0] = 0x1b;
        _cmd[1] = 0x5a;
        _cmd[2] = (byte)level_choose;
        _cmd[3] = (byte)width;
        _cmd[4] = (byte)3;//fixed
        _cmd[5] = (byte)(datas.length);
        _cmd[6] = (byte)(datas.length >> 8);

        outputStream.write(_cmd, 0, 7);
        writeText(barcodeText);
    }

    /**
     * Returns before any setting is sent when BarCode yields no encoded data; otherwise sends
     * align, unit, height, text position and text size, then the header, the encoded bytes and a
     * zero byte.
     */
    private void drawBarcode1D(int align, int unit, int textPos, int textSize, int height, String barcodeText) throws IOException {
        BarCode barCode = new BarCode(barcodeText);
        byte[] dot_datas = barCode.encode_data;
        if(dot_datas == null) return;
        setBarCodeTextAlign(align);
        setUnit(unit);
        setBarCodeHeight(height);
        setBarCodeTextPosition(textPos);
        setBarCodeTextSize(textSize);

        _cmd[0] = 0x1d;
        _cmd[1] = 0x6b;
        _cmd[2] = (byte) 0x08;

        outputStream.write(_cmd, 0, 3);
        outputStream.write(dot_datas, 0, dot_datas.length);
        writeNULL();
    }

    /**
     * Uses ceil(height / 8) bands of width bytes each, so height 20 gives 3 bands. Band j takes
     * the source band counted from the bottom and is placed at y - j * 8, so the line grows upward
     * from y.
     */
    private void drawLine(int x, int y, int width, int height) throws IOException {
        Bitmap bitmap = getLineBitmap(width, height);
        byte[] imgDatas = imageConvert.CovertImageVertical(bitmap, 128, 8);
        int pageheight = (height - 1) / 8 + 1;

        byte[] line = new byte[width];
        for (int j = 0; j < pageheight; j++) {
            for (int i = 0; i < width; i++) {
                line[i] = imgDatas[(pageheight - 1  - j) * width + i];
            }
            // When y - j * 8 falls below 0, setPosition sends nothing and that band prints at the
            // current position.
            setPosition(x, y - j * 8);
            _cmd[0] = 0x1b;
            _cmd[1] = 0x2a;
            _cmd[2] = (byte) 1;
            _cmd[3] = (byte) width;
            _cmd[4] = (byte) (width >> 8);
            outputStream.write(_cmd, 0, 5);
            outputStream.write(line, 0, width);
        }
    }

    //用户绘图(单色图像)
    private void drawImage(Bitmap bitmap, int x, int y, boolean is_larger, boolean is_autoleft) throws IOException {
        byte[] imgDatas = imageConvert.CovertImageVertical(bitmap, 128, 8);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if(is_autoleft) setPosition(x, y);
        drawOut(width, height, imgDatas);
    }

    private void drawImage_dingzhi(Bitmap bitmap) throws IOException {
        // Whatever draw2PxPoint returns is written unchanged, with no header added here.
        byte[] byteArray = ImageConvert_dingzhi.draw2PxPoint(bitmap);
        outputStream.write(byteArray, 0, byteArray.length);
    }

    private void userImageDrawout() throws IOException {
        byte[] cmd_head = new byte[]{0x1d, 0x2f, 0x01};
        outputStream.write(cmd_head, 0, cmd_head.length);
    }

    // 下载位图数据
    private void userImageDownloadIntoRAM(int groups, int m, byte[] data) throws IOException{
        if (groups <= 0)
            return;
        if (m <= 0 || m > 0x7f)
            return;
        if (groups * m * 8 > 1024)
            return;
        if (groups * m * 8 != data.length)
            return;
        byte[] bufferHead = new byte[]{0x1d, 0x2a, (byte) groups, (byte) m};

        outputStream.write(bufferHead, 0, 4);
        outputStream.write(data, 0, data.length);
    }

    /**
     * Splits the image into ceil(width / 8) slices 8 pixels wide and m = ceil(height / 8) bands
     * deep, reading source as band * width + column. Each slice is downloaded and printed at once,
     * so slices come out in order from left to right.
     */
    private void drawOut(int width, int height, byte[] source) throws IOException{
        int m = (height - 1) / 8 + 1;
        int groups = (width - 1) / 8 + 1;

        byte[] imageData = new byte[m * 8];

        for (int i = 0; i < m * 8; i++) {
            imageData[i] = 0;
        }
        for (int j = 0; j < groups; j++) // 组循环
        {
            int k = 0;
            for (int i = 0; i < 8; i++) { // 每组8行的数据
                for (int index = 0; index < m; index++) { // 取每一列
                    int sourcePos = j * 8 + (index * width + i); // 图片数据对应位置
                    // Columns past the right edge are padded with 0: width 20 gives 3 slices, and
                    // the last covers columns 16 to 23, so 20 to 23 are zero.
                    if ((j << 3) + i >= width) {

                        imageData[k] = 0x00;
                        k++;

                    } else {

                        imageData[k] = source[sourcePos];
                        k++;
                    }
                }
            }

            userImageDownloadIntoRAM(1, m, imageData);
            userImageDrawout();
        }
    }
    
    /**
     * Zero line spacing makes bands touch; band j reads width bytes starting at j * width * 3, so
     * width 100 starts band 1 at byte 300. A band whose slice would run past the data is skipped,
     * and with absolute set every band is positioned at the same (x, y).
     */
    private void printImage(Bitmap bitmap, boolean absolute, int x, int y)  throws IOException {

        byte[] imgDatas = imageConvert.CovertImageVertical(bitmap, 128, 8);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int offset = 3;
        int bytesOneLine = width * offset;
        int pageheight = (height - 1) / 8 + 1;

        setLineSpace(0x00);
        for (int j = 0; j < pageheight; j++) {
            if(absolute) setPosition(x, y);
            int offset_bytes = j * bytesOneLine;

            _cmd[0] = 0x1b;
            _cmd[1] = 0x2a;
            _cmd[2] = (byte) 1;
            _cmd[3] = (byte) width;
            _cmd[4] = (byte) (width >> 8);

            if (imgDatas.length < offset_bytes + width) {
                continue;
            }

            outputStream.write(_cmd, 0, 5);
            outputStream.write(imgDatas, offset_bytes, width);

            feedEnter();
        }
        setLineSpace(-1);
    }

    /**
     * Returns null when BitmapFactory cannot decode the bytes; Base64.decode throws
     * IllegalArgumentException on malformed input instead.
     */
    public Bitmap base64ToBitmap(String base64Data, int width, int height) {
        byte[] bitmapArray = Base64.decode(base64Data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        if (bitmap != null) {
            return compressPic(bitmap, width, height);
        }
        return bitmap;
    }

    private Bitmap getLineBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0,0,0,0, new Paint());
        return bitmap;
    }

    /**
     * A wider bitmap is scaled by width / bitmapWidth on both axes, so 768 by 200 into 384 becomes
     * 384 by 100. A narrower one is drawn centred on a white canvas exactly width wide and 24 rows
     * taller; 200 into 384 gives a left offset of 92.
     */
    private Bitmap compressPic(Bitmap bitmap, int width, int height) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if (bitmapWidth > width) {
            float sx = (float) width / bitmapWidth;
            Matrix m = new Matrix();
            m.postScale(sx, sx);
            // 缩放图片动作
            return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);
        } else {
            Bitmap bitmapTemp = Bitmap.createBitmap(width, bitmapHeight + 24, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmapTemp);
            Paint paint = new Paint();
            canvas.drawColor(Color.WHITE);

            canvas.drawBitmap(bitmap, (width - bitmapWidth) / 2, 0, paint);

            return bitmapTemp;
        }
    }

    /**
     * GB2312 takes two bytes per Chinese character and one per ASCII character, and the column
     * helpers use this count as printed width.
     */
    private int getBytesLength(String text) {
        return text.getBytes(Charset.forName("GB2312")).length;
    }


    /**
     * Fills the gap so the row totals LINE_BYTE_SIZE bytes: "Total" and "12.00" (5 bytes each) get
     * 22 spaces. When both already exceed 32 bytes, the loop adds nothing and the strings are
     * simply joined.
     */
    private String twoColumnStr(String left, String right) {
        StringBuilder sb = new StringBuilder();
        int leftBytesLen = getBytesLength(left);
        int rightBytesLen = getBytesLength(right);
        sb.append(left);

        int marginBetweenMiddleAndRight = LINE_BYTE_SIZE - leftBytesLen - rightBytesLen;

        for (int i = 0; i < marginBetweenMiddleAndRight; i++) {
            sb.append(" ");
        }
        sb.append(right);
        return sb.toString();
    }

    /**
     * 商品名称 数量 单价
     * 一二三四五 01 12.00
     * ABCDEFH AA 12.00
     * 苹果 01 12.00
     */
    private String threeColumnStr(String left, String middle, String right) {
        StringBuilder sb = new StringBuilder();
        // The cut counts characters, not bytes: "一二三四五六" becomes "一二三四五..", which is 12 bytes.
        if (left.length() > LEFT_TEXT_MAX_LENGTH) {//中文最多5个字
            left = left.substring(0, LEFT_TEXT_MAX_LENGTH) + "..";
        }
        int leftBytesLen = getBytesLength(left);
        int middleBytesLen = getBytesLength(middle);
        int rightBytesLen = getBytesLength(right);

        sb.append(left);
        // 计算左侧文字和中间文字的空格长度
        int marginBetweenLeftAndMiddle = LEFT_LENGTH - leftBytesLen;
        // 计算middle和右侧文字的空格长度
        int marginBetweenMiddleAndRight = RIGHT_LENGTH - middleBytesLen / 2 - rightBytesLen;

        // Centres middle on byte 16: "苹果" (4), "01" (2) and "12.00" (5) give 16 - 4 - 1 = 11
        // spaces, then 16 - 1 - 5 = 10 before right.
        for (int i = 0; i < (marginBetweenLeftAndMiddle - middleBytesLen / 2); i++) {
            sb.append(" ");
        }
        sb.append(middle);

        for (int i = 0; i < (marginBetweenMiddleAndRight); i++) {
            sb.append(" ");
        }
        //打完才对齐，所以前面电流右边对齐的空格，后面减掉,以便for循环能到达右边
        sb.delete(sb.length() - 1, sb.length()).append(right);
        return sb.toString();
    }

    /**
     * Each Integer is narrowed to its low 8 bits (436 becomes 0xB4); an empty list writes nothing
     * and a null element throws.
     */
    private void exec(List<Integer> values) throws IOException {

        byte[] cmd_bytes = new byte[values.size()];

        for(int i = 0; i < values.size(); i ++){

            cmd_bytes[i] = values.get(i).byteValue();
        }
        outputStream.write(cmd_bytes, 0, cmd_bytes.length);
    }

    @Override
    public boolean print(List<PrintData> printData) throws IOException {
        for (int i = 0, size = printData.size(); i < size; i++) {
            PrintData data = printData.get(i);
            String type = data.getType();
            String content = data.getContent();
            int width = data.getWidth();
            int height = data.getHeight();
            int value = data.getValue();
            int offsetX = data.getX();
            int offsetY = data.getY();
            // The rotate field is reused as the alignment for text entries.
            int align = data.getRotate();
            // An entry marked absolute sends setPosition before text, barcode and qrcode output;
            // line always uses x and y, and image ignores them.
            boolean useCurrentOffset = !data.isAbsolute();
            switch (type) {
                case "reset": resetPrinter(); break;
                case "esc": exec(data.getEsc()); break;
                case "setPageWidth": setPage(width); break;
                // Matches the type string "pluse" exactly as spelled.
                case "pluse": pulse(value, offsetX, offsetY); break;
                case "moveTab": moveTab(); break;
                case "feedEnter": feedEnter(); break;
                case "feedLine": feedLines(value); break;
                case "feedDot": feedDots(value); break;
                case "feedBack": feedBack(value); break;
                case "pageRight": pageRight(); break;
                case "pageLeft": pageLeft(); break;
                case "pageEnd": pageEnd(); break;
                case "cutPaper": setCut(value == 1); break;
                case "setLineSpace": setLineSpace(value); break;
                case "setCharSpace": setCharSpace(value); break;
                case "setLeftMargin": setLeftMargin(value); break;
                case "setTab": setTab(data.getTabs()); break;
                case "setAlign": setAlign(value); break;
                case "space": printSpace(value); break;
                case "line":{
                    drawLine(offsetX, offsetY, width, height);
                }break;
                case "text": {
                    if(!useCurrentOffset) setPosition(offsetX, offsetY);
                    // A non-null middle content selects three columns, else a non-null right
                    // content selects two; value is used as the text size.
                    if(data.getMidContent() != null){
                        printText(data.getContent(), data.getMidContent(), data.getRightContent(), data.getBold() != 0, data.getValue(), data.getUnderline() != 0, align);
                    }else if(data.getRightContent() != null){
                        printText(data.getContent(), data.getRightContent(), data.getBold() != 0, data.getValue(), data.getUnderline() != 0, align);
                    }else{
                        printText(data.getContent(), data.getBold() != 0, data.getValue(), data.getUnderline() != 0, align);
                    }
                }break;
                case "image": {
                    // Strips a prefix only when ";base64," starts within the first 20 characters;
                    // adding 8 skips that 8-character marker, so "data:image/png;base64,AAA"
                    // leaves "AAA".
                    int dataPos = content.indexOf(";base64,");
                    if (dataPos > -1 && dataPos < 20) {
                        content = content.substring(dataPos + 8);
                    }
                    Bitmap temp = base64ToBitmap(content, width, height);

                    // temp is null when decoding fails, and it is still passed on.
                    drawImage_dingzhi(temp);
                } break;
                case "barcode": {
                    if(!useCurrentOffset) setPosition(offsetX, offsetY);
                    drawBarcode1D(data.getTextAlign(), data.getUnit(), data.getTextPos(), data.getTextSize(), data.getHeight(), data.getContent());
                }break;
                case "qrcode": {
                    if(!useCurrentOffset) setPosition(offsetX, offsetY);
                    drawBarcode2D(data.getUnit(), data.getCodeType(), data.getTolerant(), data.getContent());
                }break;
            }
        }
        // The only flush, so output from every entry leaves together after the loop.
        outputStream.flush();
        return true;
    }
}
