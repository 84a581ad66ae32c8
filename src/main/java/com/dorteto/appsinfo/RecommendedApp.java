/*
 * Mutable holder of one side-list row: its icon, the package whose store page it opens, and its
 * title.
 */
package com.dorteto.appsinfo;

/**
 * One row of the side list: an app whose store page the row opens.
 */
public class RecommendedApp {

    /**
     * A drawable resource id such as R.drawable.app_9, not a Drawable object.
     */
    private int iconRes;
    private String packageName;
    private String title;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
