/*
 * Holds a title string and a drawable icon for one action entry, both set and read through plain
 * accessors.
 */
package com.t2.mobile.usage.DataStructure;

import android.graphics.drawable.Drawable;

public class Action {
    private String tite;
    private Drawable icon;

    public String getTite() {
        return tite;
    }

    public void setTite(String tite) {
        this.tite = tite;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
