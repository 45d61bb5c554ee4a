/*
 * Checks the bytes that the CPCL and TSPL builders make for one image item, and how
 * BasePrintUtil.getState sends a status query and reads the reply over plain streams, with no
 * Bluetooth link.
 */
package com.obtalin.uniplugin_printer;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {
    // 10 x 2 pixels. Row 0: dark at 0 and 9, a transparent black pixel at 5. Row 1: dark from 1 to 8.
    private static final String IMAGE = "{type:'image',x:8,y:16,content:'data:image/png;base64," + PrinterModuleTest.PNG + "'}";

    /**
     * Parses one JSON item with fastjson and lets PrintFactory turn it into the PrintData for the
     * given command type.
     */
    private static List<PrintData> items(String cmdType, String item) {
        return Collections.singletonList(PrintFactory.createPrintData(cmdType, JSON.parseObject(item)));
    }

    @Test
    public void cpclImageIsOneEgLinePerRowWithDarkPixelsSet() throws Exception {
        byte[] job = new PrintUtil_CPCL(null, "gbk").assemble(items("cpcl", IMAGE));
        // Each 10-pixel row packs into 2 bytes, high bit first: dark pixels 0 and 9 give 0x80 and
        // 0x40, pixels 1 to 8 give 0x7F and 0x80, the transparent pixel stays unset, and y steps
        // from 16 to 17.
        assertEquals("EG 2 1 8 16 8040\r\nEG 2 1 8 17 7F80\r\n", new String(job, "gbk"));
    }

    @Test
    public void tsplImageIsABitmapWithDarkPixelsCleared() throws Exception {
        byte[] job = new PrintUtil_TSPL(null, "gbk").assemble(items("tspl", IMAGE));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("BITMAP 8, 16, 2, 2, 0\r\n".getBytes("gbk"));
        // The same rows with every bit inverted, padding included: 80 40 becomes 7F BF and 7F 80
        // becomes 80 7F, after a header of x 8, y 16, 2 bytes a row and 2 rows.
        expected.write(new byte[]{0x7F, (byte) 0xBF, (byte) 0x80, 0x7F});
        expected.write("\r\n".getBytes("gbk"));
        assertArrayEquals(expected.toByteArray(), job);
    }

    @Test
    public void getStateSendsTheLowByteOfEachCommandAndReturnsUnsignedReply() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only resultLength 2 of the three queued bytes are read, 0xFF comes back as 255, and
        // 0x110 goes out as its low byte 0x10.
        int[] state = BasePrintUtil.getState(sent, new ByteArrayInputStream(new byte[]{(byte) 0xFF, 0x01, 0x02}),
                1000, 3, Arrays.asList(0x110, 0x04), 2);
        assertArrayEquals(new int[]{255, 1}, state);
        assertArrayEquals(new byte[]{0x10, 0x04}, sent.toByteArray());
    }

    @Test
    public void getStateRetriesEachRoundUntilItsTimeoutThenGivesNothing() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        long start = System.currentTimeMillis();
        // One byte of the two comes: no round gets a whole reply.
        int[] state = BasePrintUtil.getState(sent, new ByteArrayInputStream(new byte[]{0x01}),
                200, 3, new ArrayList<>(Arrays.asList(0x10, 0x04, 0x05)), 2);
        assertEquals(0, state.length);
        // Each of the 3 rounds resends the whole command list and waits its full 200 ms, hence at
        // least 600 ms in all.
        assertArrayEquals(new byte[]{0x10, 0x04, 0x05, 0x10, 0x04, 0x05, 0x10, 0x04, 0x05}, sent.toByteArray());
        assertTrue(System.currentTimeMillis() - start >= 600);
    }
}
