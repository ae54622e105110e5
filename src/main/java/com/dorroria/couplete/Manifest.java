/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.dorroria.couplete;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorroria.couplete.permission.C2D_MESSAGE";
    }
}
