package com.zalderix.wifisniffer.data;

/**
 * 全局共享的探测数据
 */
public class DataUtils {
    /**
     * 正在查找的目标mac地址，在完整应用的其他界面中选定
     */
    public static String targetmac;
}
