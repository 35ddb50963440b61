package com.valrera.android.xsbusi;

import com.valrera.android.sdk.utils.WxHandler;

/**
 * Stand-in for the maker's business SDK, which is not served: the channel's coop flag and
 * attribution, and a WeChat bind that answers with the outcome the host set, since no WeChat runs
 * here.
 */
public class XSBusiSdk {

    private static boolean coopChannel;
    private static boolean attr;
    private static String wxBindError;

    public static boolean isCoopChannel() {
        return coopChannel;
    }

    public static boolean hasAttr() {
        return attr;
    }

    /**
     * Succeeds unless an error text was set.
     */
    public static void wxBind(WxHandler.WXLoginResultCallback callback) {
        if (wxBindError == null) {
            callback.onWxBindSuccess();
        } else {
            callback.onWxBindError(wxBindError);
        }
    }

    public static void setCoopChannel(boolean coopChannel) {
        XSBusiSdk.coopChannel = coopChannel;
    }

    public static void setAttr(boolean attr) {
        XSBusiSdk.attr = attr;
    }

    public static void setWxBindError(String wxBindError) {
        XSBusiSdk.wxBindError = wxBindError;
    }
}
