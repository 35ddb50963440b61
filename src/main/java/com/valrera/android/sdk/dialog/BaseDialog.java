/*
 * Gives dialogs a content view chosen by the subclass. onCreate sets the layout from getLayoutId,
 * so the views exist only once onCreate has run, which the first show triggers.
 */
package com.valrera.android.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Dialog whose content view is the layout that getLayoutId gives; subclasses look up its views in
 * onStart.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    protected abstract int getLayoutId();
}
