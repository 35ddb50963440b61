package com.valrera.android.sdk.fucard.utils;

/**
 * The fu card screens' name for {@link com.valrera.android.sdk.utils.SafeToast}.
 */
public class SafeToast extends com.valrera.android.sdk.utils.SafeToast {
}
