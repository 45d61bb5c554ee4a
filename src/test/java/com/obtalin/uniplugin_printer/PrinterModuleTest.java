package com.obtalin.uniplugin_printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.SppPrinter;
import host.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterModuleTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAoAAAACCAYAAABhYU3QAAAAGUlEQVR4nGNgYGD4jw4Y0ARBXAY4Aw8GAQBuVC3TafumpQAAAABJRU5ErkJggg==";

    static final String PRINTER = "00:11:22:33:44:55";

    /**
     * Collects the name of each module event that the host hands to the JS side.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private UniHost host;
    private PrinterModule module;
    private SppPrinter printer;

    @Before
    public void setUp() throws Exception {
        host = new UniHost((eventName, params) -> events.add(eventName));
        module = (PrinterModule) host.module(PrinterModule.class.getName());
        printer = new SppPrinter();
        // The module's own thread registers its receiver, then gets the Sunmi printer.
        long end = System.currentTimeMillis() + 5000;
        while (module.sunmiPrinter == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Ends any link through the module while the host still exists, before the fake printer
        // and host go away.
        call("disconnect", "{}");
        printer.close();
        host.destroy();
    }

    private JSONObject call(String method, String options) throws Exception {
        // Waits up to 10 s for the module's callback and takes its answer as a JSONObject.
        return (JSONObject) host.call(module, method, JSON.parseObject(options), 10000);
    }

    private static void assertAnswer(boolean success, String msg, JSONObject res) {
        // Passes the whole answer as the failure message, so a failing test shows what the module
        // said.
        assertEquals(res.toJSONString(), success, res.getBooleanValue("success"));
        assertEquals(msg, res.getString("msg"));
    }

    @Test
    public void classicPrinterPrintsCpclAndTsplAndAnswersState() throws Exception {
        assertAnswer(true, "连接成功", call("connect", "{address:'" + PRINTER + "'}"));

        // No cmdType is CPCL, and no encoding is gbk.
        assertAnswer(true, "打印成功", call("print", "{data:[{type:'setup',dpi_w:200,dpi_h:200,height:400,qty:1},"
                + "{type:'text',font:4,x:30,y:40,content:'合计 12.00'},{type:'print'}]}"));
        // With the defaults the setup item becomes "! 0 200 200 400 1", text becomes "TEXT font 0
        // x y content" and print becomes "PRINT", all encoded in GBK.
        assertArrayEquals("! 0 200 200 400 1\r\nTEXT 4 0 30 40 合计 12.00\r\nPRINT\r\n".getBytes("GBK"), printer.received());

        assertAnswer(true, "打印成功", call("print", "{cmdType:'TSPL',encoding:'UTF-8',data:[{type:'size',width:320,height:240},"
                + "{type:'text',x:10,y:20,font:'3',widthScale:1,heightScale:1,bold:1,content:'Té'},{type:'print',x:1,y:1}]}"));
        // Bold 1 wraps the text between SETBOLD 1 and SETBOLD 0, and the UTF-8 encoding makes é
        // two bytes; cmdType is given in upper case here.
        assertArrayEquals(("SIZE 320 dot,240 dot\r\nSETBOLD 1\r\nTEXT 10, 20, \"3\", 0, 1, 1, 1, \"Té\"\r\nSETBOLD 0\r\n"
                + "PRINT 1,1\r\n").getBytes("UTF-8"), printer.received());

        // Queues the reply the printer gives to the next query.
        printer.reply(new byte[]{0x12, (byte) 0x90});
        // The decimal cmd 16, 4, 1 goes out as 10 04 01, and resultLength 2 reads both queued
        // bytes.
        JSONObject state = call("getState", "{cmd:[16,4,1],resultLength:2,timeout:1000}");
        assertAnswer(true, "", state);
        // The classic link answers int values, so 0x90 is 144, not a negative byte.
        assertArrayEquals(new int[]{0x12, 0x90}, (int[]) state.get("data"));
        assertArrayEquals(new byte[]{0x10, 0x04, 0x01}, printer.received());
        // The link drops: Robolectric's one socket stops taking bytes.
        shadowOf(device(PRINTER).createRfcommSocketToServiceRecord(uuid("1101"))).getOutputStreamSink().close();
        assertAnswer(false, "读取失败", call("getState", "{cmd:[16,4,1],resultLength:2,timeout:1000}"));

        // A failed read still leaves the module naming the printer as connected.
        assertEquals(PRINTER, call("getConnectDevice", "{}").getString("data"));
        assertAnswer(true, "断开成功", call("disconnect", "{}"));
        assertFalse(call("isConnect", "{}").getBooleanValue("data"));
    }

    /** Connects the BLE printer at the address, with its fff1 notify and fff2 write characteristics. */
    private BluetoothGatt connectBle(String address) throws Exception {
        BluetoothDevice device = device(address);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // connect cannot be a blocking call here: its answer waits for the connection change
        // simulated below.
        List<Object> connected = host.send(module, "connect", JSON.parseObject("{address:'" + address + "'}"));
        // The GATT the module opened on this device is its first one.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Lets the module's service discovery find the fff0 service.
        shadowOf(gatt).addDiscoverableService(service);
        // Status 0 with STATE_CONNECTED starts the module's side of the connection.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertAnswer(true, "连接成功", (JSONObject) UniHost.await(connected, 5000));
        return gatt;
    }

    @Test
    public void blePrinterTakesPacketsOf100BytesAndAnswersStateByNotification() throws Exception {
        BluetoothGatt gatt = connectBle("AA:BB:CC:DD:EE:FF");
        assertTrue(call("isConnect", "{}").getBooleanValue("data"));
        // Asked again, the connected printer answers at once.
        assertAnswer(true, "连接成功", call("connect", "{address:'AA:BB:CC:DD:EE:FF'}"));
        BluetoothGattCharacteristic notify = gatt.getService(uuid("fff0")).getCharacteristic(uuid("fff1"));

        // Keeps the module's callback, both to restore it and to deliver the printer's
        // notification later.
        BluetoothGattCallback printerSide = shadowOf(gatt).getGattCallback();
        List<byte[]> packets = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The clone keeps each packet as it was when written.
                packets.add(c.getValue().clone());
            }
        });
        String job = "SIZE 40 mm,30 mm\r\nGAP 2 mm,0\r\nCLS\r\nTEXT 10,10,\"3\",0,1,1,\"BLE label, printed in packets\"\r\n"
                + "BARCODE 10,60,\"128\",48,1,0,2,2,\"6901234567892\"\r\nPRINT 1,1\r\n";
        // The tspl item takes the job's lines without their CRLF, and the module joins them back,
        // as the comparison with job below checks.
        assertAnswer(true, "打印成功", call("print", "{cmdType:'tspl',data:[{type:'tspl',tspl:"
                + JSON.toJSONString(Arrays.asList(job.substring(0, job.length() - 2).split("\r\n"))) + "}]}"));
        // The job is 148 ASCII bytes, so it goes in one 100-byte packet and one of 48.
        assertEquals(2, packets.size());
        assertEquals(100, packets.get(0).length);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            all.write(packet);
        }
        assertEquals(job, all.toString("GBK"));
        shadowOf(gatt).setGattCallback(printerSide);

        // An empty cmd list sends the default query.
        List<Object> state = host.send(module, "getState", JSON.parseObject("{cmd:[],resultLength:1}"));
        // 10 04 05 is written to fff2 although cmd is empty.
        assertArrayEquals(new byte[]{0x10, 0x04, 0x05}, shadowOf(gatt).getLatestWrittenBytes());
        // No answer comes until the printer notifies.
        assertTrue(state.isEmpty());
        notify.setValue(new byte[]{0x04});
        // Calls the module's callback directly as if fff1 had changed.
        printerSide.onCharacteristicChanged(gatt, notify);
        JSONObject res = (JSONObject) UniHost.await(state, 1000);
        assertAnswer(true, "读取成功", res);
        // The BLE answer carries the raw byte array, unlike the int array of the classic link.
        assertArrayEquals(new byte[]{0x04}, (byte[]) res.get("data"));
    }

    @Test
    public void bleFailuresAnswerAndCloseTheLink() throws Exception {
        BluetoothDevice device = device("AA:BB:CC:DD:EE:01");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        List<Object> connected = host.send(module, "connect", JSON.parseObject("{address:'AA:BB:CC:DD:EE:01'}"));
        // A disconnect while connecting makes the module answer failure and close its GATT.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertAnswer(false, "连接失败", (JSONObject) UniHost.await(connected, 5000));
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());

        BluetoothGatt gatt = connectBle("AA:BB:CC:DD:EE:02");
        // Every later characteristic write reports failure, so the state query fails.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertAnswer(false, "读取失败", call("getState", "{cmd:[],resultLength:1}"));
    }

    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static UUID uuid(String shortUuid) {
        // Puts a 16-bit short UUID into the Bluetooth base UUID, so "1101" gives
        // 00001101-0000-1000-8000-00805f9b34fb, the serial port UUID the classic socket uses.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void getDevicesListsBondedDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("Label printer");
        // getDevices lists these bonded devices, each with its name and address.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        JSONObject res = call("getDevices", "{}");
        assertAnswer(true, "", res);
        JSONArray devices = res.getJSONArray("data");
        assertEquals(1, devices.size());
        assertEquals("Label printer", devices.getJSONObject(0).getString("name"));
        assertEquals("00:11:22:33:44:66", devices.getJSONObject(0).getString("address"));
    }

    @Test
    public void closeBluetoothDropsTheConnectionAndOpenBluetoothTurnsItOn() throws Exception {
        assertTrue(call("isReady", "{}").getBooleanValue("data"));
        call("connect", "{address:'" + PRINTER + "'}");
        // Turning Bluetooth off also ends the printer link, as the isConnect and getConnectDevice
        // checks show.
        assertAnswer(true, "关闭成功", call("closeBluetooth", "{}"));
        assertFalse(call("isReady", "{}").getBooleanValue("data"));
        assertFalse(call("isConnect", "{}").getBooleanValue("data"));
        assertEquals("", call("getConnectDevice", "{}").getString("data"));
        assertAnswer(false, "蓝牙尚未打开", call("getDevices", "{}"));
        assertAnswer(false, "蓝牙尚未打开", call("print", "{data:[]}"));
        JSONObject state = call("getState", "{cmd:[],resultLength:1}");
        assertAnswer(false, "蓝牙未打开", state);
        // With Bluetooth off, getState answers data -1; with no link it answers -2, as
        // errorsAnswerWithTheirMessage checks.
        assertArrayEquals(new int[]{-1}, (int[]) state.get("data"));

        assertAnswer(true, "打开成功", call("openBluetooth", "{}"));
        assertTrue(call("isReady", "{}").getBooleanValue("data"));
        // Robolectric keeps one socket, closed now, for all devices: reset gives a new one.
        ShadowBluetoothDevice.reset();
        assertAnswer(true, "连接成功", call("connect", "{address:'" + PRINTER + "'}"));
        assertTrue(call("isConnect", "{}").getBooleanValue("data"));
    }

    @Test
    public void disconnectBroadcastReachesJsUntilTheReceiverIsRemoved() throws Exception {
        call("connect", "{address:'" + PRINTER + "'}");
        // Another paired device, such as headphones, goes: the printer stays.
        linkLost("00:11:22:33:44:66");
        assertTrue(events.isEmpty());
        assertTrue(call("isConnect", "{}").getBooleanValue("data"));
        // Only the printer's own address counts: one disConnect event goes to JS and the module
        // drops its link.
        linkLost(PRINTER);
        assertEquals(Arrays.asList("disConnect"), events);
        assertFalse(call("isConnect", "{}").getBooleanValue("data"));

        assertAnswer(true, "", call("removeBroadcastReceiver", "{}"));
        // Robolectric keeps one socket, closed now, for all devices: reset gives a new one.
        ShadowBluetoothDevice.reset();
        call("connect", "{address:'" + PRINTER + "'}");
        // With the receiver removed, the same broadcast fires no event and the module still thinks
        // it is connected.
        linkLost(PRINTER);
        assertEquals(1, events.size());
        assertTrue(call("isConnect", "{}").getBooleanValue("data"));

        assertAnswer(true, "", call("addBroadcastReceiver", "{}"));
        linkLost(PRINTER);
        // Adding the receiver back makes the next loss reach JS again.
        assertEquals(2, events.size());
    }

    private void linkLost(String address) {
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device(address));
        host.activity.sendBroadcast(intent);
        // Runs the queued broadcast on the main looper so the receiver has handled it before the
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void moduleStartsOnceTheHostGivesItsInstance() throws Exception {
        // A host that is slow to set the instance after construction.
        PrinterModule late = new PrinterModule();
        // For these 200 ms the module has no instance, so its start must wait for it instead of
        // failing.
        Thread.sleep(200);
        Field field = UniModule.class.getDeclaredField("mUniSDKInstance");
        field.setAccessible(true);
        // Sets the instance the same way UniSDKInstance.createModule does.
        field.set(late, host.instance);
        long end = System.currentTimeMillis() + 5000;
        while (late.sunmiPrinter == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull(late.sunmiPrinter);
    }

    @Test
    public void errorsAnswerWithTheirMessage() throws Exception {
        assertAnswer(false, "不存在data属性", call("print", "{cmdType:'cpcl'}"));
        assertAnswer(false, "设备尚未连接", call("print", "{data:[{type:'print'}]}"));
        assertAnswer(false, "地址为空", call("connect", "{address:''}"));
        JSONObject state = call("getState", "{cmd:[],resultLength:1}");
        assertAnswer(false, "设备未连接", state);
        assertArrayEquals(new int[]{-2}, (int[]) state.get("data"));

        call("connect", "{address:'" + PRINTER + "'}");
        // escpos matches no builder, so the answer names the type in data and nothing reaches the
        // printer.
        JSONObject res = call("print", "{cmdType:'escpos',data:[{type:'text',content:'x'}]}");
        assertAnswer(false, "发送打印数据失败", res);
        assertTrue(res.getString("data").contains("escpos"));
        assertEquals(0, printer.received().length);
    }

    @Test
    public void sunmiTicketPrintsLineByLineThenFeedsOut() throws Exception {
        // The built-in printer needs no connection; value is the text size for text and the dot
        // size for qrcode, and the image content here is bare base64, without the data URL prefix.
        assertAnswer(true, "打印成功", call("print", "{cmdType:'sunmi_ticket',data:[{type:'text',value:32,bold:1,content:'Pricompra'},"
                + "{type:'text',value:24,content:'Total 12.00'},{type:'barcode',height:60,content:'6901234567892'},"
                + "{type:'qrcode',value:6,content:'https://example.com/p/42'},{type:'image',content:'" + PNG + "'}]}"));
        // Line mode prints each item as it comes, the image as its 10x2 bitmap, and ends with one
        // feed out.
        assertEquals(Arrays.asList("text 32 bold: Pricompra", "text 24: Total 12.00", "barcode height 60: 6901234567892",
                "qrcode dot 6: https://example.com/p/42", "bitmap: 10x2", "feed out"), module.sunmiPrinter.getPrinted());
    }

    @Test
    public void sunmiLabelPrintsItsCanvas() throws Exception {
        // Without setup there is no canvas to render on.
        JSONObject failed = call("print", "{cmdType:'sunmi_label',data:[{type:'text',content:'Tea'}]}");
        assertAnswer(false, "打印失败", failed);
        // The SDK error's message comes back as data.
        assertEquals("canvas not initialised", failed.getString("data"));
        assertAnswer(true, "打印成功", call("print", "{cmdType:'sunmi_label',data:[{type:'setup',width:400,height:240},"
                + "{type:'text',x:10,y:20,value:24,content:'Tea'},{type:'barcode',x:10,y:60,height:50,content:'42'},"
                + "{type:'image',x:300,y:20,width:20,height:4,content:'" + PNG + "'},{type:'print',value:2}]}"));
        // Only the second job's lines appear: setup sizes the canvas, x and y place items, width
        // and height give the image 20x4, and print's value 2 is the copy count, with no feed out
        // in label mode.
        assertEquals(Arrays.asList("canvas 400x240", "text 24 at 10,20: Tea", "barcode height 50 at 10,60: 42",
                "bitmap at 300,20: 20x4", "copies 2"), module.sunmiPrinter.getPrinted());

        // A device without a built-in printer.
        module.sunmiPrinter = null;
        // With no built-in printer even an empty Sunmi job answers failure.
        assertAnswer(false, "没有内置打印机", call("print", "{cmdType:'sunmi_ticket',data:[]}"));
    }
}
