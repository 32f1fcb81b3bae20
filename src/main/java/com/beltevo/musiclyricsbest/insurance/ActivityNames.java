/*
 * Keeps the app's screen classes relative to the package in a string array and turns an index into
 * that array into a user-visible label through the PackageManager, falling back to the application
 * label.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Display names of the app's screens.
 */
public final class ActivityNames
{
    private ActivityNames()
    {
    }

    /**
     * The label of the activity at classIndex in R.array.activity_000_classes (a name relative to
     * the package), or the app's label when the index is -1 or names no declared activity.
     */
    public static String getName(Context context, int classIndex)
    {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, such as -1 or a value equal to its length, skips straight
        // to the application label.
        if ((classIndex >= 0) && (classIndex < classNames.length))
        {
            String packageName = context.getPackageName();
            try
            {
                // The component name is the package plus "." plus the relative name, so a relative
                // name "ui.Player" is looked up as "<package>.ui.Player". The flag 0 asks for no
                // extra metadata.
                ActivityInfo info = packageManager.getActivityInfo(new ComponentName(packageName, packageName + "." + classNames[classIndex]), 0);
                return info.loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // falls back to the app label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
