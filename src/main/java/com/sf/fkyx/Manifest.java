/*
 * Holds one permission name string as a compile-time constant.
 */
package com.sf.fkyx;

public final class Manifest {
    public static final class permission {
        public static final String KW_SDK_BROADCAST = "com.sf.ga.kxmc.permission.KW_SDK_BROADCAST";

    }
}
