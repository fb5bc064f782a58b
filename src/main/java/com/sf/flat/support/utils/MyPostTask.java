/*
 * Sends an event as an HTTP POST on an AsyncTask background thread, with the first argument as a
 * header, the second as the address and the third as the UTF-8 body. Failures are only logged and
 * nothing comes back to the caller.
 */
package com.sf.flat.support.utils;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description:后台上报事件，参数为 utoken, url, params
 */
public class MyPostTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... args) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(args[1]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("utoken", args[0]);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(args[2].getBytes("UTF-8"));
            }
            // Reading the response code completes the exchange; the code is only logged.
            LogHelper.log("upload event:" + args[1] + " code:" + connection.getResponseCode());
        } catch (Exception e) {
            // Fewer than three arguments also throw inside the try and end up logged here.
            LogHelper.e("MyPostTask", "upload event err:" + e);
        }
        return null;
    }
}
