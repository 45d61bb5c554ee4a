// Stand-in for the Sunmi printer SDK (com.sunmi:printerx), which no registry here serves, and for
// the built-in printer, a device: the printer writes each line it prints to standard output and
// keeps it, so that a run shows what it would have printed.
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CanvasApi;
import com.sunmi.printerx.api.LineApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterSdk {

    private static final PrinterSdk INSTANCE = new PrinterSdk();

    private Printer builtIn = null;

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    /** Hands the listener the built-in printer. */
    public synchronized void getPrinter(Context context, PrinterListen listen) throws SdkException {
        if (builtIn == null) {
            builtIn = new Printer();
        }
        listen.onDefPrinter(builtIn);
        listen.onPrinters(Collections.singletonList(builtIn));
    }

    public synchronized void destroy() {
        builtIn = null;
    }

    public static class Printer {
        private final List<String> printed = new ArrayList<>();
        private final LineApi lineApi = new LineApi(this);
        private final CanvasApi canvasApi = new CanvasApi(this);

        public LineApi lineApi() {
            return lineApi;
        }

        public CanvasApi canvasApi() {
            return canvasApi;
        }

        /** Puts one line on the paper. */
        public synchronized void print(String line) {
            printed.add(line);
            System.out.println("sunmi printer: " + line);
        }

        /** Every line printed so far. */
        public synchronized List<String> getPrinted() {
            return new ArrayList<>(printed);
        }
    }
}
