package com.valrera.android.xsbusi;

/**
 * Stand-in for the maker's business SDK, which is not served: the signed-in user, none until the
 * host sets one.
 */
public class XSSdk {

    private static String userIcon;
    private static String userName;

    public static String getUserIcon() {
        return userIcon;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserIcon(String userIcon) {
        XSSdk.userIcon = userIcon;
    }

    public static void setUserName(String userName) {
        XSSdk.userName = userName;
    }
}
