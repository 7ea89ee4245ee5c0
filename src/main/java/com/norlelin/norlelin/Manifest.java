/*
 * Declares one custom permission name as a string constant that code can refer to.
 */
package com.norlelin.norlelin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norlelin.metromed.permission.C2D_MESSAGE";
    }
}
