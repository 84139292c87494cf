/*
 * Holds the permission name required of push broadcast senders.
 */
package com.gallerex.taxiyes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gallerex.taxiyes.permission.C2D_MESSAGE";
    }
}
