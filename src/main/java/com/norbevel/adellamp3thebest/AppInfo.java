package com.norbevel.adellamp3thebest;

import android.content.Context;

/**
 * The application's label, for share texts that have no track to name.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the application label, 0 when it has none. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label from labelId, or the package manager's label when labelId is 0 or -1. */
    static String getAppName(Context context, int labelId) {
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
