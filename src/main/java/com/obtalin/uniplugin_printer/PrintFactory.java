/*
 * Maps a command type name to its print data class and its print tool. createPrintData writes the
 * JSON object back to text and parses it into the chosen class so that fastjson can bind the
 * private fields. createPrintUtil builds a stream-writing tool for tspl or cpcl only.
 */
package com.obtalin.uniplugin_printer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 按指令类型创建打印数据和打印工具
 */
public class PrintFactory {

    /**
     * @param cmdType 指令类型：tspl、cpcl，或 Sunmi 的 sunmi_label、sunmi_ticket
     * @param json    一条打印数据，键为打印数据的属性名
     */
    public static PrintData createPrintData(String cmdType, JSONObject json) {
        // Any other name, null or Sunmi's types included, gets the plain PrintData with only the
        // shared fields.
        Class<? extends PrintData> dataClass = PrintData.class;
        if ("tspl".equals(cmdType)) {
            dataClass = PrintData_TSPL.class;
        } else if ("cpcl".equals(cmdType)) {
            dataClass = PrintData_CPCL.class;
        }
        return JSON.parseObject(json.toJSONString(), dataClass, Feature.SupportNonPublicField);
    }

    /**
     * @param printName 指令类型：tspl 或 cpcl
     * @param out       打印机输出流
     * @param charset   编码格式
     */
    public static BasePrintUtil createPrintUtil(String printName, OutputStream out, String charset) throws IOException {
        if ("tspl".equals(printName)) {
            return new PrintUtil_TSPL(out, charset);
        }
        if ("cpcl".equals(printName)) {
            return new PrintUtil_CPCL(out, charset);
        }
        // Sunmi types have no tool here and end in this exception, as does a null name.
        throw new IOException("不支持的指令类型: " + printName);
    }
}
