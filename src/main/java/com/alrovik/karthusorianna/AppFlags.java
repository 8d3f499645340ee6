/*
 * Holds one shared Boolean flag that is always true and can be read from anywhere in the app.
 */
package com.alrovik.karthusorianna;

public final class AppFlags {
    public static final Boolean enabled = Boolean.TRUE;
}
