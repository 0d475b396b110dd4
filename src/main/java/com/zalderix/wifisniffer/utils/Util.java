package com.zalderix.wifisniffer.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 探针实时数据。由完整应用中与探针设备通信的扫描程序填入，每条数据含"time"与"distance"。
 */
public class Util {
    /**
     * 实时AP数据，key为mac地址
     */
    public static Map<String, Map<String, Object>> wifidata = new ConcurrentHashMap<>();
    /**
     * 实时终端数据，key为mac地址
     */
    public static Map<String, Map<String, String>> terminaltdata = new ConcurrentHashMap<>();
}
