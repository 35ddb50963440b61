/*
 * Every create re-runs FucardManager.init, so each started host replaces the fu card service and
 * points it at its own address. The four buttons hand results to public fields, which the tests
 * read to tell whether a callback reached the host.
 */
package com.valrera.android.sdk.example;

import android.os.Bundle;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.dialog.WithdrawLuckSuccessDialog;
import com.valrera.android.sdk.dialog.WxLoginDialog;
import com.valrera.android.sdk.fucard.BaseActivity;
import com.valrera.android.sdk.fucard.FucardManager;
import com.valrera.android.sdk.fucard.bean.FuCardReward;
import com.valrera.android.sdk.fucard.view.FuCardRewardFragment;
import com.valrera.android.sdk.fucard.view.FuCardRewardGameView;

/**
 * Example host: a game's screen as it would use the SDK. Its start inits the SDK with the server's
 * address from the launch intent, and one button opens each of the SDK's jobs.
 */
public class ExampleHostActivity extends BaseActivity {

    public static final String EXTRA_SERVER_URL = "serverUrl";

    /** What the SDK's callbacks handed the host. */
    public FuCardReward fuCardReward;
    /**
     * Set only by the login dialog's success callback.
     */
    public boolean wxLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_example_host;
    }

    @Override
    protected void initData() {
        FucardManager.init(this, getIntent().getStringExtra(EXTRA_SERVER_URL));
        // The host passes 12.5, which the dialog test expects to see shown with its suffix.
        findViewById(R.id.withdraw).setOnClickListener(v -> {
            WithdrawLuckSuccessDialog dialog = new WithdrawLuckSuccessDialog(this);
            dialog.setWithdrawAmount("12.5");
            dialog.show();
        });
        findViewById(R.id.wxLogin).setOnClickListener(v -> {
            WxLoginDialog dialog = new WxLoginDialog(this);
            dialog.setOnWxLoginSuccessCallback(() -> wxLoggedIn = true);
            dialog.show();
        });
        // The tag fucard is how the tests find the fragment and see that it is gone after the
        // pick.
        findViewById(R.id.fuCardDialog).setOnClickListener(v -> FuCardRewardFragment.getInstance()
                .setFuCardRewardCallback(new FuCardRewardFragment.FuCardRewardCallback() {
                    @Override
                    public void onFuCardReward(FuCardReward reward) {
                        fuCardReward = reward;
                    }

                    @Override
                    public void onGoldReward(int amount) {
                    }
                }).show(getSupportFragmentManager(), "fucard"));
        // The overlay is shown on this activity, and the tests find it as the last child of the
        // content view.
        findViewById(R.id.fuCardOverlay).setOnClickListener(v -> FuCardRewardGameView.getInstance(this)
                .setFuCardRewardCallback(new FuCardRewardGameView.FuCardRewardCallback() {
                    @Override
                    public void onFuCardReward(FuCardReward reward) {
                        fuCardReward = reward;
                    }

                    @Override
                    public void onGoldReward(int amount) {
                    }
                }).show(this));
    }
}
