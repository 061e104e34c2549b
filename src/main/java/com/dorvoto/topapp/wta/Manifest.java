/*
 * Holds the app's custom C2D_MESSAGE permission name as one string constant.
 */
package com.dorvoto.topapp.wta;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorvoto.topapp.wta.permission.C2D_MESSAGE";
    }
}
