package com.sf.flat.sj;

import com.sf.flat.JavaScriptSupport;

import org.json.JSONArray;

/**
 * Stand-in: the app carries no social sign-in or share service, so nothing social is supported
 * and every social call is left to JavaScriptSupport's default handling.
 */
public class SocialJSDelegate {

    public String IsSupport() {
        return JavaScriptSupport.fail;
    }

    public boolean onSocial(String functionName, JSONArray arguments) {
        return false;
    }
}
