/*
 * Holds the constant naming the app's custom maps-receive permission.
 */
package com.belderex.yanote;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.belderex.yanote.permission.MAPS_RECEIVE";
    }
}
