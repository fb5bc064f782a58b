package com.sf.flat.sj;

import org.json.JSONArray;

/**
 * Stand-in for an analytics service that the code doesn't name: JavaScriptSupport logs each call, this adds nothing.
 */
public class AnalyticsJSDelegate {

    public boolean onAnalytics(String functionName, JSONArray arguments) {
        return false;
    }
}
