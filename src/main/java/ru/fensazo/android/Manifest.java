/*
 * Holds the custom C2D message permission name as a constant.
 */
package ru.fensazo.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kz.mobipress.android.permission.C2D_MESSAGE";
    }
}
