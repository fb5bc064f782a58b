/*
 * Holds two process-wide statics, the application context and a Handler on the main looper. Both
 * stay null until init runs, and storing the application context means no activity is held by this
 * class.
 */
package com.sf.flat.support.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * @Description:应用上下文与主线程Handler，由MainActivity初始化
 */
public class XFramework {

    private static Context applicationContext;
    private static Handler mainHandler;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
        // Bound to the main looper whatever thread calls init, so posted work runs on the UI
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }
}
