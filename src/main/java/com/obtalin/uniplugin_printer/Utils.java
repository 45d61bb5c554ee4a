/*
 * Helpers for image and text data: bitmapToBytes packs a bitmap into a 1-bit dot matrix, and
 * base64ToBitmap decodes and optionally scales an image. ByteToString writes a byte as hex, and
 * getCharset looks up a charset by name.
 */
package com.obtalin.uniplugin_printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.nio.charset.Charset;

public class Utils {

    /**
     * 位图转点阵：每个像素一位，深色像素置 1，高位在前，每行补齐到整字节
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row rounds up to whole bytes: a width of 10 needs 2 bytes, and its 6 padding bits
        // stay 0.
        int rowBytes = (width + 7) / 8;
        byte[] bits = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // A transparent pixel is the paper, so it stays white.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    // For x = 10 the pixel goes into byte 1 of the row with mask 0x80 >> 2 = 0x20.
                    bits[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return bits;
    }

    /**
     * 字节转两位十六进制
     */
    public static String ByteToString(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /**
     * base64 转位图，宽高都大于 0 时缩放到该尺寸
     */
    public static Bitmap base64ToBitmap(String base64Data, int width, int height) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image, and the null is then
        // returned unscaled.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    public static Charset getCharset(String charset) {
        // An unknown or malformed name makes Charset.forName throw rather than return null.
        return Charset.forName(charset);
    }
}
