/*
 * Asks the package manager whether a package is installed; an unknown package surfaces as
 * NameNotFoundException and maps to false. Needs XFramework.init to have run first.
 */
package com.sf.flat.support.utils;

import android.content.pm.PackageManager;

public class Utils {

    public static boolean isAppInstalled(String packageName) {
        try {
            XFramework.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
