/*
 * Exposes the app's custom C2D_MESSAGE permission name as a constant string.
 */
package de.bravito.awt17;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "de.bravito.awt17.permission.C2D_MESSAGE";
    }
}
