/*
 * Defines the package's C2D_MESSAGE permission name as a string constant.
 */
package com.dalviza.avalable.ui.activity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalviza.avalable.ui.activity.permission.C2D_MESSAGE";
    }
}
