/*
 * Base of the command-language print tools: a subclass turns a list of print items into bytes with
 * assemble and sends them with print. The static getState asks a printer for its status over an
 * output and input stream pair. It sends the command bytes, then read polls the input every 20 ms
 * until the reply buffer is full or the timeout has passed. A round that falls short starts the
 * next one, up to retry rounds.
 */
package com.obtalin.uniplugin_printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 打印工具基类
 */
public abstract class BasePrintUtil {

    /**
     * 组装并发送打印数据
     */
    public abstract boolean print(List dataList) throws IOException;

    /**
     * 组装打印数据
     */
    public abstract byte[] assemble(List dataList) throws IOException;

    /**
     * 查询打印机状态：最多 retry 轮，每轮发送指令（每个值的低 8 位）并等待 timeoutMillis 毫秒内收到 length 个字节
     *
     * @return 收到的字节（无符号），没有一轮收全时为空数组
     */
    public static int[] getState(OutputStream out, InputStream in, int timeoutMillis, int retry, List<Integer> commands, int length) throws IOException {
        byte[] cmd = new byte[commands.size()];
        for (int i = 0; i < cmd.length; i++) {
            // byteValue keeps the low 8 bits, so 0x1B gives 27 and 0x110 gives 16.
            cmd[i] = commands.get(i).byteValue();
        }
        byte[] reply = new byte[length];
        // With retry at 0 or below nothing is sent and the empty array comes back at once.
        for (int i = 0; i < retry; i++) {
            out.write(cmd);
            out.flush();
            if (read(in, reply, timeoutMillis)) {
                int[] state = new int[length];
                for (int j = 0; j < length; j++) {
                    // The mask turns the signed byte into 0..255, so byte -1 becomes 255.
                    state[j] = reply[j] & 0xFF;
                }
                return state;
            }
        }
        return new int[]{};
    }

    /**
     * 在 timeoutMillis 毫秒内读满 buffer
     */
    private static boolean read(InputStream in, byte[] buffer, int timeoutMillis) throws IOException {
        // Each call fills from index 0, so bytes left in the buffer by a failed round are
        // overwritten by the next one.
        int received = 0;
        // System.currentTimeMillis moves while the thread sleeps, under Robolectric too.
        long start = System.currentTimeMillis();
        // A length of 0 skips this loop, so getState returns an empty array after one write, the
        // same answer as a failure.
        while (received < buffer.length) {
            if (in.available() > 0) {
                // Asking only for what is still missing keeps bytes beyond length in the stream.
                int n = in.read(buffer, received, buffer.length - received);
                if (n < 0) {
                    return false;
                }
                received += n;
            } else if (System.currentTimeMillis() - start > timeoutMillis) {
                return false;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }
}
