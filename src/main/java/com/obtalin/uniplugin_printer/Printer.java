/*
 * Manages one link to a Bluetooth printer, either a classic SPP socket or a BLE GATT connection,
 * and sends print data and status queries over it. A caller typically constructs it (which asks
 * the adapter to switch on), calls registerReceiver so a context is stored for GATT connects and
 * disconnect broadcasts are heard, then calls connect, print or getState, and finally disconnect.
 * A non-empty currentAddress marks a usable connection, and isBLE picks the branch that print,
 * getState and disconnect take. Pending callbacks sit in the callbacks map under an operation key,
 * so the asynchronous BLE results in gattCallback can find the caller that is waiting.
 */
package com.obtalin.uniplugin_printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * bluetoothSocket and outputStream are static, so every Printer instance shares one classic link,
 * while the GATT fields, isBLE and currentAddress belong to each instance.
 */
public class Printer {

    /**
     * 传统蓝牙SPP服务的UUID
     */
    private static final UUID UUID_BLUE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * 系统默认蓝牙适配器
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * 传统蓝牙Socket
     */
    private static BluetoothSocket bluetoothSocket = null;
    /**
     * 当前已连接的设备mac地址
     */
    private String currentAddress;
    /**
     * 传统蓝牙输出流
     */
    private static OutputStream outputStream = null;
    /**
     * 蓝牙GATT对象
     */
    private BluetoothGatt gatt;
    /**
     * 从服务
     */
    private BluetoothGattService gattService;
    /**
     * 写数据UUID
     */
    private UUID write_UUID;
    /**
     * 当前蓝牙是否为BLE蓝牙
     */
    private boolean isBLE;


    /**
     * 通知描述
     */
    private final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Stays null until registerReceiver runs; this is the context later handed to connectGatt.
     */
    private Context context = null;

    /**
     * 回调管理：
     * getState：读取成功；
     * print：打印成功；
     * connect：连接成功；
     * disConnect：断开成功；
     */
    private Map<String, Callback> callbacks;

    /**
     * 是否已注册监听
     */
    private boolean initBroadcast = false;

    /**
     * 构造函数
     */
    public Printer() {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.currentAddress = "";
        this.gattService = null;
        this.gatt = null;
        this.write_UUID = null;
        this.isBLE = false;
        this.context = null;
        this.callbacks = new HashMap<>();

        // Asks the adapter to switch on as soon as the object exists; the result is discarded.
        openBluetooth();
    }

    /**
     * @param callback 断开连接回调
     */
    public Printer(Callback callback) {

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.currentAddress = "";
        this.gattService = null;
        this.gatt = null;
        this.write_UUID = null;
        this.isBLE = false;
        this.context = null;
        this.callbacks = new HashMap<>();
        if (callback != null) {
            // Unlike the other keys, "disConnect" is never removed, so this callback fires on
            // every later disconnect, from either the receiver or the GATT callback.
            this.callbacks.put("disConnect", callback);
        }
        openBluetooth();
    }


    /**
     * 注册监听
     *
     * @param   context 上下文
     */
    public void registerReceiver(Context context) {

        // Guards against registering the same receiver twice; the flag is cleared only by
        // unRegisterReceiver.
        if (this.initBroadcast) {
            return;
        }

        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Listens for ACL link loss and adapter state changes, both handled in receiver below.
        context.registerReceiver(receiver, filter);

        this.initBroadcast = true;
    }

    /**
     * 取消监听
     *
     * @param   context 上下文
     */
    public void unRegisterReceiver(Context context) {

        // Unregistering a receiver that was never registered would throw, so the flag is checked
        // first.
        if (!this.initBroadcast) {
            return;
        }

        context.unregisterReceiver(receiver);

        this.initBroadcast = false;
    }

    /**
     * 打印函数
     *
     * @param   printCmdList    打印内容
     * @param   printName       打印机类型
     * @param   charset         编码格式
     * @param   callback        回调
     */
    public void print(
            List<PrintData> printCmdList,
            String printName,
            String charset,
            Callback callback
    ) throws Exception {

        // A null or blank charset such as "  " falls back to "gbk".
        if (charset == null || "".equals(charset.trim())) {
            charset = "gbk";
        }

        if (callback == null) {
            throw new Exception("回调函数callback为空");
        }

        // Only one print callback is tracked; a second call overwrites it, and each return path
        // below removes it again.
        this.callbacks.put("print", callback);

        if (!isOpen()) {
            callback.invoke(new Result<>(false, "蓝牙尚未打开", ""));
            this.callbacks.remove("print");
            return;
        }

        // An empty address means no connect has completed, whichever Bluetooth type is in use.
        if ("".equals(currentAddress)) {
            callback.invoke(new Result<>(false, "设备尚未连接", ""));
            this.callbacks.remove("print");
            return;
        }

        try {
            // The factory gets the static socket stream; on the BLE path it is not written to,
            // since assemble only builds the bytes that bleWrite then sends.
            BasePrintUtil basePrintUtil = PrintFactory.createPrintUtil(printName, outputStream, charset);

            if (isBLE) {

                // bleWrite throws IOException when the service or characteristic is gone, and
                // returns false once its write retries run out; both end in the failure result
                // below.
                if (!bleWrite(
                        basePrintUtil.assemble(printCmdList)
                )) {
                    throw new IOException("bel 打印数据失败");
                }

            } else {

                // Classic printing writes straight to the socket output stream through the print
                // helper.
                basePrintUtil.print(printCmdList);
            }

        } catch (IOException ie) {
            // Only IOException is turned into a callback result; any other exception propagates to
            // the caller.
            callback.invoke(new Result<String>(false, "发送打印数据失败", ie.getMessage()));
            this.callbacks.remove("print");
            return;
        }

        callback.invoke(new Result<String>(true, "打印成功", ""));
        this.callbacks.remove("print");
    }

    /**
     * 连接设备
     *
     * @param   address 地址
     * @param   callback 回调
     */
    public void connect(String address, Callback callback) throws Exception {


        if (callback == null) {
            throw new Exception("回调函数callback为空");
        }

        this.callbacks.put("connect", callback);

        // Each early return reports through the callback and removes the "connect" entry, so
        // nothing is left pending.
        if (address == null || address.isEmpty()) {
            callback.invoke(new Result<String>(false, "地址为空", ""));
            this.callbacks.remove("connect");
            return;
        }

        if (!isOpen()) {
            callback.invoke(new Result<String>(false, "蓝牙尚未打开", ""));
            this.callbacks.remove("connect");
            return;
        }

        BluetoothDevice device = null;

        try {
            // getRemoteDevice rejects a malformed address with an exception, which is caught here
            // so the device stays null and is reported as not found.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (device == null) {
            callback.invoke(new Result<String>(false, "找不到该设备", ""));
            this.callbacks.remove("connect");
            return;
        }

        // Only devices reporting DEVICE_TYPE_LE take the GATT path; classic and dual-mode devices
        // use the SPP socket.
        isBLE = (device.getType() == BluetoothDevice.DEVICE_TYPE_LE);

        if (isBLE) {

            //连接结果在gattCallback中回调
            if (!address.equals(currentAddress)) {

                // The link to a printer connected before is closed first.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }

                // Returns at once; the "connect" callback stays in the map until
                // onServicesDiscovered or a disconnect state change answers it.
                device.connectGatt(context, false, gattCallback);

            } else {

                // The same address counts as already connected, so success is reported without
                // checking the GATT link.
                callback.invoke(new Result<String>(true, "连接成功", ""));
                this.callbacks.remove("connect");
            }

        } else {

            // A new socket is opened when the address differs or the existing socket reports it is
            // no longer connected.
            if (!address.equals(currentAddress) || !bluetoothSocket.isConnected()) {

                BluetoothSocket socket = null;

                try {
                    socket = device.createRfcommSocketToServiceRecord(UUID_BLUE);
                    // Blocks until the RFCOMM connection is made or fails.
                    socket.connect();
                    OutputStream outputStream = socket.getOutputStream();
                    // The socket connected before is closed now that the new one is up.
                    disconnect();
                    //更新地址
                    this.currentAddress = address;
                    //更新Socket
                    this.bluetoothSocket = socket;
                    //更新输出流
                    this.outputStream = outputStream;
                    // The fields above are updated only after the new socket and stream are ready.
                    callback.invoke(new Result<String>(true, "连接成功", ""));
                    this.callbacks.remove("connect");

                } catch (Exception e) {
                    e.printStackTrace();
                    // If connect or getOutputStream fails, the previous socket and currentAddress
                    // are left as they were, since disconnect() is only reached after both
                    // succeed.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    callback.invoke(new Result<String>(false, "连接失败", ""));
                    this.callbacks.remove("connect");
                    return;
                }

                return;
            }

            callback.invoke(new Result<String>(true, "连接成功", ""));
            this.callbacks.remove("connect");
        }

    }

    /**
     * 断开连接
     *
     * @return 断开结果
     */
    public Result<String> disconnect() {

        /**
         * BLE
         */
        if (isBLE) {

            // The GATT link is torn down and the address cleared only if a gatt object was stored
            // by onServicesDiscovered.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
                gattService = null;
                currentAddress = "";
            }
            // Resetting isBLE means the next disconnect call takes the classic branch.
            isBLE = false;

        } else {

            /**
             * 传统蓝牙
             */
            if (bluetoothSocket != null) {

                // The finally block runs even on the successful return, so the socket, stream and
                // address are cleared whether or not closing succeeds.
                try {
                    bluetoothSocket.close();
                    outputStream.close();
                    return new Result<String>(true, "断开成功", "");

                } catch (IOException e) {

                    e.printStackTrace();

                } finally {

                    bluetoothSocket = null;
                    outputStream = null;
                    currentAddress = "";
                }

                // Reached only when closing threw; the fields are already cleared, so the printer
                // is treated as disconnected despite the failure result.
                return new Result<String>(false, "断开失败", "");
            }
        }

        // When there is nothing open, disconnecting is reported as a success.
        return new Result<>(true, "断开成功", "");


    }

    /**
     * 开启蓝牙
     */
    public Result<String> openBluetooth() {
        // BluetoothAdapter.enable() only starts switching the radio on, so the isOpen checks below
        // can still see it off and report failure.
        if (!isOpen()) {
            bluetoothAdapter.enable();
        }
        // isOpen is read twice, so success and message come from separate reads of the adapter
        // state.
        return new Result<String>(isOpen(), isOpen() ? "打开成功" : "打开失败", "");
    }

    /**
     * 关闭蓝牙
     */
    public Result<String> closeBluetooth() {
        if (isOpen()) {
            disconnect();
            // The current link is released before the adapter is switched off; the result is
            // reported as success either way.
            bluetoothAdapter.disable();
        }
        return new Result<String>(true, "关闭成功", "");
    }

    /**
     * 是否打开状态
     *
     * @return 是否打开蓝牙
     */
    private boolean isOpen() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 加载已配对设备
     *
     * @return 设备集合
     */
    public Result<Set<BluetoothDevice>> getBondDevices() {
        // Devices are copied into a new set, so the caller gets a set separate from the one the
        // adapter returned; it is empty when Bluetooth is off.
        Set<BluetoothDevice> bluetoothDeviceList = new HashSet<>();
        if (isOpen()) {
            Set<BluetoothDevice> set = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice dev : set) {
                bluetoothDeviceList.add(dev);
            }
            return new Result<Set<BluetoothDevice>>(true, "", bluetoothDeviceList);
        }
        return new Result<Set<BluetoothDevice>>(false, "蓝牙尚未打开", bluetoothDeviceList);
    }

    /**
     * 打印机状态查询
     *
     * @param   commands                指令内容
     * @param   queryCount              查询次数
     * @param   callback                回调
     */
    public void getState(
            int timeOut,
            int retry,
            List<Integer> commands,
            int queryCount,
            Callback callback
    ) throws Exception {

        if (callback == null) {
            throw new Exception("回调函数callback为空");
        }

        // Registered before the address check so the BLE reply in onCharacteristicChanged can find
        // it.
        this.callbacks.put("getState", callback);

        Result<int[]> callbackRes = new Result<>();

        //设备地址为空
        if ("".equals(currentAddress)) {
            // The state code is -1 when Bluetooth is off and -2 when it is on but not connected.
            int stateRes = isOpen() ? -2 : -1;
            // Failure data is a one-element array holding the -1 or -2 code.
            callbackRes.setData(new int[]{
                    stateRes
            });
            callbackRes.setSuccess(false);
            callbackRes.setMsg(isOpen() ? "设备未连接" : "蓝牙未打开");
            callback.invoke(callbackRes);
            this.callbacks.remove("getState");
            return;

        }

        //设置默认值
        if (commands == null) {
            // A null list is replaced; an empty list given by the caller gets the three default
            // bytes added to it in place.
            commands = new ArrayList<>();
        }
        if (commands.size() == 0) {
            commands.add(0x10);
            commands.add(0x04);
            commands.add(0x05);
        }

        /**
         * BLE查询状态
         */
        if (isBLE) {

            // byteValue keeps only the low 8 bits of each Integer, so 0x110 would be sent as 0x10.
            byte[] b = new byte[commands.size()];

            for (int i = 0; i < commands.size(); i++) {
                b[i] = commands.get(i).byteValue();
            }

            // On success nothing is invoked here; the reply arrives as a Result<byte[]> from
            // onCharacteristicChanged, unlike the Result<int[]> of the classic path.
            if (!bleWrite(b)) {
                callback.invoke(new Result<String>(false, "读取失败", ""));
                this.callbacks.remove("getState");
            }
            //蓝牙方式由于读取特性值独立于写特性值，所以这里无法获取状态，所以return交由给蓝牙状态变化函数处理
            return;
        }

        /**
         * 传统蓝牙查询状态
         */
        queryCount = queryCount > 0 ? queryCount : 2;
        int[] res = new int[]{};

        // queryCount values of zero or less were replaced by 2 above; timeOut and retry are passed
        // through unchanged.
        try {
            res = BasePrintUtil.getState(
                    bluetoothSocket.getOutputStream(),
                    bluetoothSocket.getInputStream(),
                    timeOut,
                    retry,
                    commands,
                    queryCount
            );
        } catch (IOException e) {
            e.printStackTrace();
            callback.invoke(new Result<String>(false, "读取失败", e.getMessage()));
            this.callbacks.remove("getState");
            return;
        }

        // The classic path hands back the int array from BasePrintUtil.getState as the data.
        callbackRes.setData(res);
        callbackRes.setSuccess(true);
        callbackRes.setMsg("");
        callback.invoke(callbackRes);
        this.callbacks.remove("getState");
    }

    /**
     * 获取当前已连接的设备地址
     *
     * @return 地址
     */
    public Result<String> getConnectDevice() {
        return new Result<String>(true, "", currentAddress);
    }

    /**
     * 是否已连接设备
     *
     * @return 是否已经连接
     */
    public Result<Boolean> isConnect() {
        // Connection state comes from the stored address and adapter state only, not from the
        // socket or GATT link itself.
        return new Result<Boolean>(true, "", isOpen() && !"".equals(currentAddress));
    }

    /**
     * 是否已打开蓝牙
     *
     * @return 是否已打开
     */
    public Result<Boolean> isReady() {
        return new Result<Boolean>(true, "", isOpen());
    }

    /**
     * 蓝牙GATT回调
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * 连接状态改变的回调
         * @param gatt gatt对象
         * @param status 传递int类型
         * @param newState 如果蓝牙为连接上的状态，则newState==2，断开则newState==0
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Services are looked up right after the link is up; the connect outcome is reported
            // from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //发现服务
                gatt.discoverServices();
            }

            //手动断开连接时候需要在这里处理断开状态
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                //尝试断开
                disconnect();
                // A link that failed before its services were found is not yet in the gatt field.
                gatt.close();

                // A pending connect callback means the link dropped before services were found, so
                // it is answered as a connect failure instead of a disconnect.
                Callback callback = callbacks.get("connect");

                Log.w("disConnect", "打印机断开--传统蓝牙");

                if (callback != null) {

                    callback.invoke(new Result<String>(false, "连接失败", ""));
                    callbacks.remove("connect");

                } else {

                    // Otherwise an established link was lost, and the long-lived disConnect
                    // callback is told with data true.
                    callback = callbacks.get("disConnect");

                    if (callback != null) {
                        callback.invoke(new Result<>(true, "设备已断开", true));
                        Log.w("disConnect callback", "打印机断开回调成功");
                    }

                }
            }


        }

        /**
         * 发现服务后回调
         *
         * @param gatt gatt
         * @param status 成功
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {


            //获取GATT对象
            Printer.this.gatt = gatt;

            // The gatt field is set just above because setCharacteristicNotification returns early
            // while it is null; the other fields are reset so a failed discovery leaves the
            // printer unconnected.
            Printer.this.gattService = null;
            Printer.this.currentAddress = "";
            Printer.this.write_UUID = null;

            //找到对应的服务和特征
            for (BluetoothGattService gattService : gatt.getServices()) {

                //获取服务的所有特征
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    String uuid = characteristic.getUuid().toString();

                    Log.e("TAG", uuid);

                    //SHORT UUID
                    uuid = uuid.substring(4, 8);

                    // The characteristic matching "fff1" is subscribed for notifications, and its
                    // service becomes the one bleWrite looks the write characteristic up in.
                    if (uuid.toLowerCase().contains("fff1")) {
                        //订阅数据
                        setCharacteristicNotification(characteristic);
                        //更新从服务
                        Printer.this.gattService = gattService;
                        // The address is set only when the notify characteristic is found, so
                        // without it the printer stays unconnected.
                        Printer.this.currentAddress = gatt.getDevice().getAddress();
                    }

                    // The "fff2" characteristic supplies the UUID that bleWrite writes to.
                    if (uuid.toLowerCase().contains("fff2")) {
                        //更新写特征
                        Printer.this.write_UUID = characteristic.getUuid();
                        setCharacteristicWrite(characteristic);
                    }
                }
            }

            Callback callback = callbacks.get("connect");
            // Success needs both the service and the write UUID; either missing is reported as a
            // failed connect.
            if (Printer.this.gattService != null && Printer.this.write_UUID != null) {
                callback.invoke(new Result<String>(true, "连接成功", ""));
            } else {
                callback.invoke(new Result<String>(false, "连接失败", ""));
            }
            callbacks.remove("connect");
        }

        /**
         * 写状态改变
         *
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        /**
         * 设备回调数据
         *
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The notification bytes are passed to the caller unchanged.
            byte[] data = characteristic.getValue();

            // Any notification arriving while getState is pending is taken as its reply;
            // notifications with no pending getState are dropped.
            Callback callback = callbacks.get("getState");
            if (callback != null) {
                callback.invoke(new Result<byte[]>(true, "读取成功", data));
                callbacks.remove("getState");
            }
        }

        // Descriptor write results are not checked, so the connect result does not wait for them.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }
    };

    /**
     * 订阅特性
     *
     * @param gattCharacteristic
     */
    private void setCharacteristicNotification(
            BluetoothGattCharacteristic gattCharacteristic
    ) {
        // Subscribing needs the stored gatt object, which is why onServicesDiscovered sets it
        // before scanning characteristics.
        if (this.gatt == null) {
            return;
        }
        //订阅数据
        this.gatt.setCharacteristicNotification(gattCharacteristic, true);

        //启用通知数据
        BluetoothGattDescriptor descriptor = gattCharacteristic
                .getDescriptor(DESCRIPTOR_UUID);
        // Notifications only reach the app once the client configuration descriptor is written;
        // without that descriptor only the local subscription is set.
        if (descriptor != null) {
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 订阅写特性
     *
     * @param gattCharacteristic
     */
    private void setCharacteristicWrite(
            BluetoothGattCharacteristic gattCharacteristic
    ) {
        // Every descriptor of the write characteristic gets the notification-enable value, not
        // only the configuration descriptor.
        for (BluetoothGattDescriptor bluetoothGattDescriptor : gattCharacteristic.getDescriptors()) {
            bluetoothGattDescriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.gatt.writeDescriptor(bluetoothGattDescriptor);
        }
    }

    /**
     * 分包 蓝牙下发
     *
     * @param   bytes print bytes
     * @return                          send result
     */
    private boolean bleWrite(byte[] bytes) throws IOException {

        // These three fields are filled by onServicesDiscovered; they are null before a BLE
        // connect finishes or after disconnect.
        if (gatt == null || gattService == null || write_UUID == null) {
            Log.d("TAG", "服务没有发现");
            throw new IOException("bel 服务没有发现");
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(write_UUID);
        if (characteristic == null) {
            Log.d("TAG", "写特征没有发现");
            throw new IOException("bel 写特征没有发现");
        }

        // WRITE_TYPE_DEFAULT asks for a write with response from the printer.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        int length = bytes.length;
        // Data goes out in 100-byte packets: 250 bytes gives (249 / 100) + 1 = 3 packets, and
        // empty input still gives one empty packet.
        int totalPackage = (length - 1) / 100 + 1;

        System.out.println("数据长度:" + length);

        for (int i = 0; i < totalPackage; i++) {

            // The last packet carries the remainder, e.g. 250 - 2 * 100 = 50 bytes.
            int len = i == totalPackage - 1 ? length - i * 100 : 100;

            byte[] b = new byte[len];
            for (int j = 0; j < len; j++) {
                int index = i * 100 + j;
                if (index >= bytes.length) {
                    break;
                }
                b[j] = bytes[index];
            }

            characteristic.setValue(b);

            //写入失败时间隔50ms重试，直到重试计数达到100
            boolean sendingResult = false;
            // retry starts at 1 and grows on each refused write, so the chunk is abandoned after
            // 99 refusals, each followed by a 50 ms pause.
            int retry = 1;
            while (!sendingResult) {
                sendingResult = gatt.writeCharacteristic(characteristic);
                if (!sendingResult) {
                    retry++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (retry == 100) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 广播接收
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            //手动断开蓝牙时候的广播处理
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Adapter switch-off only clears the connection state; no callback is invoked
                // here.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
                    disconnect();
                }
            }

            //连接断开蓝牙
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Only the printer's own link counts; other paired devices come and go.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The disconnect is handled only when the broadcast names the device whose address
                // is currently stored.
                if (!device.getAddress().equals(currentAddress)) {
                    return;
                }
                //BLE _ 传统 断开回调处理 1
                disconnect();
                Log.w("disConnect", "打印机断开--BLE蓝牙");

                Callback callback = callbacks.get("disConnect");
                if (callback != null) {
                    callback.invoke(new Result<>(true, "设备已断开", true));
                    Log.w("disConnect callback", "打印机断开回调成功");
                }
            }
        }

    };

}
