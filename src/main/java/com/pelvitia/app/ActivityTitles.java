/*
 * Looks up a screen's title: the index picks a class name from the classes array, the package name
 * is prefixed to make the component, and the package manager's label for that activity is
 * returned. An index out of range, or an activity the package manager does not know, falls back to
 * the app's name.
 */
package com.pelvitia.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The titles of the app's screens, by their index in R.array.activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(R.string.app_name);
        }
    }
}
