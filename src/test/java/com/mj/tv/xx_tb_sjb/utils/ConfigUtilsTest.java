/*
 * Checks that createApkData reports fixed build fields and returns a new map on each call.
 */
package com.mj.tv.xx_tb_sjb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

public class ConfigUtilsTest {

    @Test
    public void createApkDataReportsThisBuildInAMapOfItsOwn() {
        Map<String, Object> data = ConfigUtils.createApkData();
        assertEquals("DangBei_dz_coocaa", data.get("channel"));
        assertEquals("xx_tb_sjb", data.get("apkType"));
        assertEquals(Boolean.FALSE, data.get("isFree"));

        // Changing the returned map must not alter what a later call reports, and the next call
        // returns a different map.
        data.put("channel", "other");
        assertEquals("DangBei_dz_coocaa", ConfigUtils.createApkData().get("channel"));
        assertFalse(data == ConfigUtils.createApkData());
    }
}
