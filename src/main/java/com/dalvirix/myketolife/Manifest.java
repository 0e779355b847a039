/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.dalvirix.myketolife;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalvirix.myketolife.permission.C2D_MESSAGE";
    }
}
