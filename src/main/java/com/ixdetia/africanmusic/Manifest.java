/*
 * Holds the custom C2D_MESSAGE permission name as a constant string.
 */
package com.ixdetia.africanmusic;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.ixdetia.africanmusic.permission.C2D_MESSAGE";
    }
}
