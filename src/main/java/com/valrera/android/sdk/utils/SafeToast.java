/*
 * Runs Toast.makeText on the main looper, either directly or by posting, and drops any exception
 * it throws.
 */
package com.valrera.android.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast on the main thread, whatever thread calls, and never throws.
 */
public class SafeToast {

    public static void show(final Context context, final String msg, final int duration) {
        Runnable toast = () -> {
            try {
                Toast.makeText(context, msg, duration).show();
            } catch (Exception e) {
            }
        };
        // On the main thread the toast shows before show returns. From another thread, a new
        // handler posts it, so it appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
