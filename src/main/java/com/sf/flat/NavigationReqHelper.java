/*
 * Fetches a navigation address with gameId and roomId added as query parameters, and hands the
 * body, or JavaScriptSupport.fail on any error, to the page callback cb through
 * JavaScriptSupport.doJavaScript. The request blocks whichever thread calls navi.
 */
package com.sf.flat;

import com.sf.flat.support.utils.IOUtils;
import com.sf.flat.support.utils.LogHelper;

import java.net.URL;

/**
 * @Description:进入游戏前的导航请求，应答交给页面的回调
 */
public class NavigationReqHelper {

    private static NavigationReqHelper navigationReqHelper = new NavigationReqHelper();

    public static NavigationReqHelper get() {
        return navigationReqHelper;
    }

    /**
     * 在调用线程执行请求；出错时回调 JavaScriptSupport.fail
     */
    public void navi(String url, String cb, int gameId, int roomId) {
        String result;
        try {
            String address = url + (url.contains("?") ? "&" : "?") + "gameId=" + gameId + "&roomId=" + roomId;
            result = IOUtils.readString(new URL(address).openStream());
        } catch (Exception e) {
            LogHelper.e("navi", "navi err:" + e);
            result = JavaScriptSupport.fail;
        }
        JavaScriptSupport.get().doJavaScript(cb, result);
    }
}
