package com.mivorio.dev726603.app866499;

import android.content.Context;

/**
 * The app's name for share texts: its string resource id is looked up once and the name is read
 * from it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The resource id of the app's label (the manifest's android:label). */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name held by the resource id from getAppId. */
    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
