/*
 * Fades a progress bar in and out over 100 ms using the view's property animator.
 */
package com.valrera.android.sdk.fucard.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning loading indicator that fades in and out.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    private static final long FADE_DURATION = 100;

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void smoothToShow() {
        // Alpha goes to zero before the view is made visible, so it never flashes at full opacity
        // first.
        setAlpha(0);
        setVisibility(VISIBLE);
        animate().alpha(1).setDuration(FADE_DURATION).start();
    }

    public void smoothToHide() {
        // GONE is set only when the fade ends, so the view stays visible and keeps its space for
        // the 100 ms.
        animate().alpha(0).setDuration(FADE_DURATION).withEndAction(() -> setVisibility(GONE)).start();
    }
}
