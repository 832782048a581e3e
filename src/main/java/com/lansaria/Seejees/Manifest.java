/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.lansaria.Seejees;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.lansaria.Seejees.permission.C2D_MESSAGE";
    }
}
