/*
 * Hands an app update to one shared HuiTuiHelper: start logs update and urlVersion, then passes
 * only appurl and appId on to it.
 */
package com.sf.flat;

import com.sf.flat.support.utils.LogHelper;

/**
 * @Description:应用更新：下载新的APK并打开安装器
 */
public class UpdateHelper {

    private static UpdateHelper updateHelper = new UpdateHelper();
    private HuiTuiHelper installer = new HuiTuiHelper();

    public static UpdateHelper get() {
        return updateHelper;
    }

    public void start(String update, String appurl, int urlVersion, String appId, int mustVersion) {
        LogHelper.log("update:" + update + " urlVersion:" + urlVersion);
        installer.start(appurl, appId);
    }
}
