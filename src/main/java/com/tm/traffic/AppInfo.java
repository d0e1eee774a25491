/*
 * Immutable holder pairing a label with an optional icon and package name. The one-argument
 * constructor leaves icon and package name null, and no getter returns the icon.
 */
package com.tm.traffic;

import android.graphics.drawable.Drawable;

public final class AppInfo {
    private final String label;
    private final Drawable icon;
    private final String packageName;

    public AppInfo(String s)
    {
        this(s, null, null);
    }

    public AppInfo(String s, Drawable drawable, String s1)
    {
        label = s;
        icon = drawable;
        packageName = s1;
    }

    public final String getLabel()
    {
        return label;
    }

    public final String getPackageName()
    {
        return packageName;
    }
}
