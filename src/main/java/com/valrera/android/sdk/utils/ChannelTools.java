/*
 * Reads the CHANNEL manifest meta-data through the context that FucardManager.init stored.
 */
package com.valrera.android.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valrera.android.sdk.fucard.FucardManager;

/**
 * The host app's channel: the CHANNEL meta-data of its manifest's application, null when it has
 * none.
 */
public class ChannelTools {

    public static String getChannel() {
        try {
            // Before init the context is null. That exception, a missing package and a non-text
            // value all end in null, because the catch takes every exception and getString gives
            // null for other types.
            Context context = FucardManager.getContext();
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("CHANNEL");
        } catch (Exception e) {
            return null;
        }
    }
}
