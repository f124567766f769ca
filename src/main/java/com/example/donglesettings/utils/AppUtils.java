/*
 * Static helpers that start other activities: launching an installed app, a store search, this
 * app's settings page and Wi-Fi settings. All four go through start, which adds the new-task flag
 * and logs instead of throwing when no activity answers.
 */
package com.example.donglesettings.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * 应用相关的工具类：检查、启动应用，打开应用商店和系统设置
 */
public class AppUtils {

    /**
     * An app counts as installed when the package manager returns its info; NameNotFoundException
     * means it does not.
     */
    public static boolean isAppInstall(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // An installed app without a launcher activity gives no intent and is only logged.
        if (intent == null) {
            Log.d("DongleSetting", "no launch activity in " + pkg);
            return;
        }
        start(context, intent);
    }

    public static void searchAppByAppStore(Context context, String name) {
        // Uri.encode keeps a name with spaces or '&' as one query value.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(name))));
    }

    public static void startAppDetailSettingIntent(Context context) {
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    public static void startWifiSetting(Context context) {
        start(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("DongleSetting", "no activity for " + intent);
        }
    }
}
