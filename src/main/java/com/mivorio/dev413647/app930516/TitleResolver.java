package com.mivorio.dev413647.app930516;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The app's icon and the title that goes with it.
 */
final class TitleResolver {
    private TitleResolver() {
    }

    static int getAppIconResId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The label of the app's activity shown with that icon, or else the app's label.
     */
    static String getTitle(Context context, int iconResId) {
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo[] activities = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (iconResId > 0 && activities != null) {
                for (ActivityInfo activity : activities) {
                    if (activity.getIconResource() == iconResId)
                        return activity.loadLabel(pm).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always there; fall back to its label anyway.
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
