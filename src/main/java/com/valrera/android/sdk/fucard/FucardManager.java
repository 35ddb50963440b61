/*
 * Static SDK core shared by every caller in the process. init stores the application context and
 * the server address, then replaces the fu card service and starts its config check. Everything
 * else depends on that order: getPhoneID, the data center and postRequest all read these static
 * fields, and before init the context is null. The random id lives in one private preferences
 * file, which other code reads and writes through getDataCenterString and saveDataCenterString.
 * postRequest sends JSON to the server address with the action appended.
 */
package com.valrera.android.sdk.fucard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The SDK's entry: a host calls init once in its start, with its fu card server's address. It
 * holds the device fields, the persistent data center and the requests to that server.
 */
public class FucardManager {

    private static final String TAG = "FucardManager";
    private static final String DATA_CENTER = "fucard_data_center";
    private static final String KEY_RANDOM_ID = "fucard_random_id";
    /**
     * Milliseconds, applied separately to connecting and to reading, so one request can wait about
     * twenty seconds before it fails.
     */
    private static final int TIMEOUT = 10000;

    private static Context context;
    private static String serverUrl;

    public static void init(Context context, String serverUrl) {
        // The application context is kept instead of the caller's, so holding it statically does
        // not keep an activity alive.
        FucardManager.context = context.getApplicationContext();
        FucardManager.serverUrl = serverUrl;
        // A new service reads its cached config through this context.
        FucardService.instance = new FucardService();
        FucardService.instance.checkConfigUpdate();
    }

    public static Context getContext() {
        return context;
    }

    public static String getPhoneID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String GetDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * A random id made on first use and kept in the data center.
     */
    public static synchronized String GetRandomId() {
        String randomId = getDataCenterString(KEY_RANDOM_ID, null);
        // The method is synchronized so two first calls cannot each make and save a different id.
        // apply updates the in-memory values at once, so the next call sees the id even before the
        // file is written.
        if (randomId == null) {
            randomId = UUID.randomUUID().toString();
            saveDataCenterString(KEY_RANDOM_ID, randomId);
        }
        return randomId;
    }

    public static String GetUAParam() {
        return System.getProperty("http.agent");
    }

    public static void OnEvent(String event) {
        Log.i(TAG, event);
    }

    /**
     * POSTs the JSON data to the server address plus the action on a background thread, and calls
     * back on that thread: onRequestOk with the body of an answer, onRequestError on any failure.
     */
    public static void postRequest(final String action, final String data, final RequestCallback callback) {
        new Thread(() -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                // The action is appended with no separator, so serverUrl must end with the path's
                // slash, as the tests' address does. A null serverUrl or null data fails inside
                // the try and is reported as onRequestError.
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + action).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
                // For an error status of 400 or above, getInputStream throws, so only a successful
                // status reaches onRequestOk.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, read);
                    }
                }
            } catch (Exception e) {
                OnEvent("ERROR_REQUEST_" + action + ": " + e);
                callback.onRequestError();
                return;
            }
            // Called after the try, so an exception thrown by the callback is not caught and
            // turned into a second call, to onRequestError.
            callback.onRequestOk(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }).start();
    }

    public static String getDataCenterString(String key, String defaultValue) {
        return dataCenter().getString(key, defaultValue);
    }

    public static void saveDataCenterString(String key, String value) {
        dataCenter().edit().putString(key, value).apply();
    }

    private static SharedPreferences dataCenter() {
        return context.getSharedPreferences(DATA_CENTER, Context.MODE_PRIVATE);
    }

    public interface RequestCallback {
        void onRequestOk(String data);

        void onRequestError();
    }
}
