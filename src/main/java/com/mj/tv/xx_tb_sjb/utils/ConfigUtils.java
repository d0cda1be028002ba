/*
 * Holds fixed build settings: an app type name, a table of channel names, free-version flags and
 * store keys. createApkData selects one channel and one free flag by fixed index and returns them
 * with the type in a new map on each call.
 */
package com.mj.tv.xx_tb_sjb.utils;

import java.util.HashMap;
import java.util.Map;

public class ConfigUtils {
    public static final String APKTYPE = "xx_tb_sjb";      // 用应用名（渠道名）


    /**
     * Entries are chosen by position, so reordering or inserting one changes which channel
     * createApkData reports.
     */
    public static final String[]CHANNEL = new String[]{
            "DangBei",  //  0  // 当贝市场(自有)
            "ShaFa",  //  1 // 电视沙发(自有)
            "doMyBox",  //  2 // doMyBox(自有)
            "DangBei_YunOS",  //  3 // 当贝YunOS(自有)
            "XiaoMi",  //  4 // 小米(自有)
            "MJ_BeeMK",  //  5 // 小蜜蜂
            "MJ_7PO",  //  6 // 7PO
            "MJ_PPTV",  //  7 // PPTV
            "MJ_Whaley",  //  8 // 微鲸
            "MJ_CAN",  //  9 // 华视CAN
            "MJ_DuoLe",  //  10 // 哆乐world
            "DangBei_dz_BeeMK", // 11 // 小蜜蜂岛洲(自有)
            "DangBei_dz_7PO", // 12 // 7PO岛洲(自有)
            "DangBei_dz_PPTV", // 13 // PPTV岛洲(自有)
            "DangBei_dz_Whaley", // 14 // 微鲸岛洲(自有)
            "DangBei_dz_DuoLe", // 15 // 哆乐world岛洲(自有)
            "DangBei_dz_ZEASN", // 16 // 泽信岛洲(自有)
            "DangBei_dz_BBK", //17 //步步高岛洲(自有)
            "DangBei_dz_baofeng",//18 //暴风(自有)
            "DangBei_dz_konka",//19 //康佳(自有)
            "DangBei_dz_coocaa",//20 //酷开(自有)
            "DangBei_dz_mangguo",//21 //芒果(自有)

    };  // 渠道名（市场给的渠道）

    /**
     * Index 0 gives true and index 1 gives false; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final boolean[]ISFREE = new boolean[]{
            true,  //是否免费版
            false  //是否免费版
    };


    public static final String DANGBEI_APPKEY = "YOUR_DANGBEI_APPKEY";   // 当贝应用的appkey
    public static final String DANGBEI_APPSECRET = "YOUR_DANGBEI_APPSECRET";   // 当贝应用的appsecret
    public static final String DANGBEI_UPDATE_APPKEY = "YOUR_DANGBEI_UPDATE_APPKEY";   // 当贝自动更新的softkey

    /**
     * 创建Apk的相关数据
     */
    public static Map<String,Object>createApkData(){
        Map<String,Object> data = new HashMap<String,Object>();
        // Index 20 selects the twenty-first entry, which is the second to last.
        data.put("channel", CHANNEL[20]);
        data.put("apkType", APKTYPE);
        // ISFREE[1] is false, so the map marks this build as not free.
        data.put("isFree", ISFREE[1]);
        return data;
    }
}
