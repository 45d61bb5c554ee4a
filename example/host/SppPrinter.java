package host;

import android.bluetooth.BluetoothSocket;

import com.obtalin.uniplugin_printer.Printer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The printer at the far end of Robolectric's Bluetooth SPP socket, a device: it takes what the
 * plugin sends over the socket that its Printer has open, and can answer. A thread reads while a
 * job is written, since the socket's pipe holds only 1024 bytes.
 */
public class SppPrinter {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothSocket socket = null;
    private volatile boolean open = true;

    public SppPrinter() {
        Thread reader = new Thread(() -> {
            while (open) {
                try {
                    drain();
                } catch (Exception e) {
                    // The socket closed between two looks: the next look finds the new one.
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Takes in what has arrived on the socket that the plugin has open now. */
    private synchronized void drain() throws Exception {
        Field field = Printer.class.getDeclaredField("bluetoothSocket");
        field.setAccessible(true);
        socket = (BluetoothSocket) field.get(null);
        if (socket != null) {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            int n = sink.available();
            if (n > 0) {
                byte[] bytes = new byte[n];
                received.write(bytes, 0, sink.read(bytes));
            }
        }
    }

    /** What the printer has received since the last call. */
    public synchronized byte[] received() throws Exception {
        drain();
        byte[] bytes = received.toByteArray();
        received.reset();
        return bytes;
    }

    /** The printer answers. */
    public synchronized void reply(byte[] bytes) throws Exception {
        drain();
        shadowOf(socket).getInputStreamFeeder().write(bytes);
    }

    public void close() {
        open = false;
    }
}
