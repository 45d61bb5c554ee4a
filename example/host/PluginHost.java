package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example host: loads the plugins as the uni-app runtime does and makes the calls of a JSON
 * file, [{"module": "<class name>", "method": "...", "options": {...}}, ...], printing each answer,
 * each module event and what the Bluetooth printer received. Started by
 * mvn -q test -Dtest=PluginHost -Dcalls=example/printer.json
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "example/printer.json");
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        UniHost host = new UniHost((eventName, params) -> System.out.println("event " + eventName));
        SppPrinter printer = new SppPrinter();
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            UniModule module = host.module(call.getString("module"));
            JSONObject options = call.containsKey("options") ? call.getJSONObject("options") : new JSONObject();
            Object answer = host.call(module, call.getString("method"), options, 15000);
            System.out.println(module.getClass().getSimpleName() + "." + call.getString("method") + " -> " + answer);
            byte[] received = printer.received();
            if (received.length > 0) {
                System.out.println("printer received:\n" + text(received));
            }
        }
        host.destroy();
        printer.close();
    }

    /** Bytes as text: printable ASCII and line ends as they are, other bytes as \xNN. */
    private static String text(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (b == '\n' || (b >= 0x20 && b < 0x7f)) {
                sb.append((char) b);
            } else if (b != '\r') {
                sb.append(String.format("\\x%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
