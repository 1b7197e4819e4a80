/*
 * Holds one permission name as a compile-time string constant for other code.
 */
package com.example.best_developer.wallpapers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="best_developer.wallpaperm.permission.C2D_MESSAGE";
    }
}
