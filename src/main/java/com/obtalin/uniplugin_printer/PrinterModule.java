/*
 * Bridges a script-facing printer API to two back ends: a Printer object that works with bonded
 * Bluetooth devices, and the built-in printer reached through PrinterSdk. Construction creates the
 * Printer with a callback that fires a disConnect module event, then starts InitThread. That
 * thread waits for mUniSDKInstance, registers the Printer's receiver and asks PrinterSdk for the
 * default built-in printer, which is stored in sunmiPrinter once reported. Each script method
 * forwards to one back end. Most reduce the resulting Result to a success, msg, data object
 * through getResultObj. Every method accepts a null callback.
 */
package com.obtalin.uniplugin_printer;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrinterModule extends UniModule{
    /**
     * printer is created once in the constructor and shared by every script method. sunmiPrinter
     * stays null until PrinterSdk calls onDefPrinter, and print checks for that.
     */
    private Printer printer = null;
    public PrinterSdk.Printer sunmiPrinter = null;
  
   @Override
   public void onActivityDestroy() {
       super.onActivityDestroy();
       //App 退出后销毁打印机 SDK
       PrinterSdk.getInstance().destroy();
   }
    
  
    public PrinterModule(){
        // The disconnect callback ignores its Result and only notifies script listeners through a
        // disConnect event with no payload.
        printer = new Printer(new Callback() {
            @Override
            public void invoke(Result result) {
                mUniSDKInstance.fireModuleEvent("disConnect",PrinterModule.this,null);
            }
        });
        new InitThread().start();
    }
    /**
     * Both steps below need a context, which is only reachable through mUniSDKInstance.
     */
    private class InitThread extends Thread{
        public void run(){
            // The host sets mUniSDKInstance only once the module is constructed.
            try {
                // Polls every 10 ms. If interrupted, the thread returns without registering the
                // receiver or loading the built-in printer.
                while (mUniSDKInstance == null) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                return;
            }
            printer.registerReceiver(mUniSDKInstance.getContext());
            initPrinter();
        }
    }
  
    private void initPrinter(){
        try {
            // Only the default printer is kept; the list passed to onPrinters is ignored. An
            // SdkException is only printed, which leaves sunmiPrinter null, so sunmi_ print jobs
            // then report that there is no built-in printer.
            PrinterSdk.getInstance().getPrinter(mUniSDKInstance.getContext(),new PrinterSdk.PrinterListen() {
                @Override
                public void onDefPrinter(PrinterSdk.Printer printer) {
                    //获取默认内置打印机（型号）
                    sunmiPrinter = printer;
                }
                @Override
                public void onPrinters(List<PrinterSdk.Printer> printers) {
                    //获取多个打印机（对应型号的子类）
                }
            });
        } catch (SdkException e) {
            e.printStackTrace();
        }
    }
    
    @UniJSMethod(uiThread = true)
    public void addBroadcastReceiver(JSONObject options,final UniJSCallback callback) throws Exception {
        // Any exception from registering is swallowed and reported only as success false, with
        // empty msg and data.
        boolean success = false;
        try{
            printer.registerReceiver(mUniSDKInstance.getContext());
            success = true;
        }catch(Exception e){}
        JSONObject res =  getResultObj(new Result<>(success, "", ""));
        if(callback != null ){
          callback.invoke(res);
        }
    }
    @UniJSMethod(uiThread = true)
    public void removeBroadcastReceiver(JSONObject options,final UniJSCallback callback) throws Exception {
        boolean success = false;
        try{
            printer.unRegisterReceiver(mUniSDKInstance.getContext());
            success = true;
        }catch(Exception e){}      
        JSONObject res =  getResultObj(new Result<>(success, "", ""));
        if(callback != null ){
          callback.invoke(res);
        }
    }
    @UniJSMethod(uiThread = true)
    public void getDevices(JSONObject options,final UniJSCallback callback) {
        // Each bonded device becomes an object with name, address and numeric type. success and
        // msg are copied from the Result directly instead of going through getResultObj.
        Result<Set<BluetoothDevice>> result = printer.getBondDevices();
        JSONArray tmpdevices = new JSONArray();
        for (BluetoothDevice v : result.getData()) {
            JSONObject tmpdevice = new JSONObject();
            tmpdevice.put("name", v.getName());
            tmpdevice.put("address", v.getAddress());
            tmpdevice.put("type", v.getType());
            tmpdevices.add(tmpdevice);
        }
        JSONObject res = new JSONObject();
        res.put("success", result.getSuccess());
        res.put("msg", result.getMsg());
        res.put("data", tmpdevices);
        if(callback != null ){
          callback.invoke(res);
        }
    
    }
    /*连接*/
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options,final UniJSCallback callback) throws Exception {
        // The reply is sent whenever the Printer invokes the connect callback, which can be after
        // this method has returned.
        String deviceAddress= options.getString("address");
        printer.connect(deviceAddress,new Callback() {
            @Override
            public void invoke(Result result) {
                if( callback != null ){
                     JSONObject res = getResultObj(result);
                     callback.invoke(res);
                }
            }
        });
    }
    /*断开*/
    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject options,final UniJSCallback callback) {
        Result<String> result = printer.disconnect();
        if(callback != null ){
            JSONObject res = getResultObj(result);
            callback.invoke(res);
        }
    }

    /*打印*/
    @UniJSMethod(uiThread = true)
    public void print(JSONObject options,final UniJSCallback callback) throws Exception {
        // A missing cmdType defaults to cpcl, and any given value is lower-cased, so SUNMI_LABEL
        // and sunmi_label route the same way.
        JSONArray datas= options.getJSONArray("data");
        String cmdType=options.getString("cmdType");
        String encoding=options.getString("encoding");
        if(cmdType==null){
            cmdType="cpcl";
        }else{
            cmdType=cmdType.toLowerCase();
        }
        if(datas!=null){
            List<PrintData> commanddatas = new ArrayList<>();
            for(int i = 0;i<datas.size();i++){
                commanddatas.add(PrintFactory.createPrintData(cmdType,datas.getJSONObject(i)));
            }
            // Any sunmi_ type fails at once when no built-in printer was found. With one present,
            // sunmi_label draws through canvasApi and sunmi_ticket through lineApi. Every other
            // type, including other sunmi_ names, goes to the external Printer with its encoding.
            if (cmdType.startsWith("sunmi_") && sunmiPrinter == null) {
                if (callback != null) {
                    callback.invoke(getResultObj(new Result<>(false, "没有内置打印机", "")));
                }
            } else if (cmdType.equals("sunmi_label")) {
                PrintUtil_SUNMI printUtil = new PrintUtil_SUNMI(sunmiPrinter.canvasApi(), encoding);
                sunmiPrint(printUtil, commanddatas, callback);
            } else if (cmdType.equals("sunmi_ticket")) {
                PrintUtil_SUNMI printUtil = new PrintUtil_SUNMI(sunmiPrinter.lineApi(), encoding);
                sunmiPrint(printUtil, commanddatas, callback);
            } else {
                printer.print(commanddatas,cmdType,encoding,new Callback() {
                    @Override
                    public void invoke(Result result) {
                        JSONObject res = getResultObj(result);
                        if(callback != null ){
                            callback.invoke(res);
                        }  
                    }
                });
            }
        }else{
            JSONObject res =  getResultObj(new Result<>(false, "不存在data属性", ""));
            if(callback != null ){
                callback.invoke(res);
            }
        }

        
    }

    /**
     * Runs on the calling thread. Only SdkException becomes a failure result, with the SDK message
     * in data.
     */
    private void sunmiPrint(PrintUtil_SUNMI printUtil, List<PrintData> commanddatas, UniJSCallback callback) {
        Result<String> result;
        try {
            printUtil.print(commanddatas);
            result = new Result<>(true, "打印成功", "");
        } catch (SdkException e) {
            result = new Result<>(false, "打印失败", e.getMessage());
        }
        if (callback != null) {
            callback.invoke(getResultObj(result));
        }
    }
    /*获取状态*/
    @UniJSMethod(uiThread = true)
    public void getState(JSONObject options,final UniJSCallback callback) throws Exception {
        // getIntValue gives 0 for a missing key, which falls outside both ranges. A timeout
        // outside 100..10000 becomes 5000, and a retry outside 1..10 becomes 1, so 50 becomes 5000
        // while 3000 is kept.
        int timeOut = options.getIntValue("timeout");
        int retry = options.getIntValue("retry");
        timeOut = (timeOut<100||timeOut>10000)?5000:timeOut;
        retry = (retry<1||retry>10)?1:retry;
        JSONArray cmdJSONArray=options.getJSONArray("cmd");
        // A missing cmd array yields an empty list, because the loop condition checks for null
        // before reading the size.
        List<Integer> cmds = new ArrayList<>();
        for(int i = 0;cmdJSONArray!=null&&i<cmdJSONArray.size();i++){
            cmds.add(cmdJSONArray.getIntValue(i));
        }
        int len = options.getIntValue("resultLength");
        printer.getState(timeOut,retry,cmds,len,new Callback() {
            @Override
            public void invoke(Result result) {
                JSONObject res = getResultObj(result);
                if(callback != null ){
                    callback.invoke(res);
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void getConnectDevice(JSONObject options,final UniJSCallback callback) {
        JSONObject res = getResultObj(printer.getConnectDevice());
        if(callback != null ){
            callback.invoke(res);
        }
    }
  
  
    @UniJSMethod(uiThread = true)
    public void isReady(JSONObject options,final UniJSCallback callback) {
        JSONObject res = getResultObj(printer.isReady());
        if(callback != null ){
            callback.invoke(res);
        }
    }
    @UniJSMethod(uiThread = true)
    public void isConnect(JSONObject options,final UniJSCallback callback){
        JSONObject res = getResultObj(printer.isConnect());
        if(callback != null ){
            callback.invoke(res);
        }
    }
    @UniJSMethod(uiThread = true)
    public void openBluetooth(JSONObject options,final UniJSCallback callback){
        JSONObject res = getResultObj(printer.openBluetooth());
        if(callback != null ){
          callback.invoke(res);
        }
    }
    @UniJSMethod(uiThread = true)
    public void closeBluetooth(JSONObject options,final UniJSCallback callback){
        JSONObject res = getResultObj(printer.closeBluetooth());
        if(callback != null ){
          callback.invoke(res);
        }
    }
    /**
     * Copies success, msg and data unchanged. data keeps whatever type the Result carries.
     */
    private JSONObject getResultObj(Result result){
        JSONObject res = new JSONObject();
        res.put("success", result.getSuccess());
        res.put("msg", result.getMsg());
        res.put("data", result.getData());
        return res;
    }
}
