/*
 * Runs work on the main thread through XFramework's handler, which exists only after
 * XFramework.init.
 */
package com.sf.flat.support.utils;

public class UIKit {

    /**
     * 在主线程执行
     */
    public static void post(Runnable runnable) {
        XFramework.getMainHandler().post(runnable);
    }
}
