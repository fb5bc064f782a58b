package com.sf.flat.sj;

import org.json.JSONArray;

/**
 * Stand-in for a data-analytics service that the code doesn't name: JavaScriptSupport logs each call, this adds nothing.
 */
public class DAJSDelegate {

    public boolean onDA(String functionName, JSONArray arguments) {
        return false;
    }
}
