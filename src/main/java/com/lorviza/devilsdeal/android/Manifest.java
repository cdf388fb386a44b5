/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.lorviza.devilsdeal.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.lorviza.devilsdeal.android.permission.C2D_MESSAGE";
    }
}
