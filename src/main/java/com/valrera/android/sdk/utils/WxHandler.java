/*
 * Holds the callback type for the bind's success or its error text.
 */
package com.valrera.android.sdk.utils;

public class WxHandler {

    /**
     * The outcome of binding the user's WeChat account.
     */
    public interface WXLoginResultCallback {
        void onWxBindSuccess();

        void onWxBindError(String err);
    }
}
