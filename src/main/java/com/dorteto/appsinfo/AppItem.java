/*
 * Mutable holder of one grid cell. It is filled per installed app, and every field stays null or
 * false until it is set.
 */
package com.dorteto.appsinfo;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the grid shows it.
 */
public class AppItem {

    /**
     * The label the cell shows; the tests find cells by comparing against it.
     */
    private String name;
    private String packageName;
    private Drawable icon;
    private boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
