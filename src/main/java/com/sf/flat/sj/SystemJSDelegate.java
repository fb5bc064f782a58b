/*
 * Keeps page properties as strings in the private sfImp SharedPreferences of the application
 * context, so they outlast a recreated activity. onSys handles no system call and returns false.
 */
package com.sf.flat.sj;

import android.content.Context;
import android.content.SharedPreferences;

import com.sf.flat.support.utils.XFramework;

import org.json.JSONArray;

/**
 * @Description:系统相关的JS调用：页面属性保存在 SharedPreferences 中
 */
public class SystemJSDelegate {

    private SharedPreferences getPreferences() {
        return XFramework.getApplicationContext().getSharedPreferences("sfImp", Context.MODE_PRIVATE);
    }

    public boolean onSys(String functionName, JSONArray arguments) {
        return false;
    }

    public String getProperty(String name) {
        // A name never set reads as the empty string.
        return getPreferences().getString(name, "");
    }

    public void setProperty(String name, String val) {
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        getPreferences().edit().putString(name, val).apply();
    }
}
