/*
 * Shows a confirmation dialog for a completed withdrawal: onStart fills in the amount with a 元
 * suffix, the user's avatar and name from XSSdk, and makes the confirm image close the dialog.
 */
package com.valrera.android.sdk.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.XSSdk;

public class WithdrawLuckSuccessDialog extends BaseDialog{

    private final Context context;
    private String withdrawAmount;

    public WithdrawLuckSuccessDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Call before the dialog is shown, because onStart reads this value when the dialog appears;
     * the text is displayed exactly as given.
     */
    public void setWithdrawAmount(String withdrawAmount) {
        this.withdrawAmount = withdrawAmount;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_withdraw_luck_success;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((TextView)findViewById(R.id.tv_amount)).setText(withdrawAmount + "元");
        findViewById(R.id.iv_confirm).setOnClickListener(v -> {
            dismiss();
        });

        ImageView ivUser = findViewById(R.id.iv_user_icon);
        // Glide loads the avatar asynchronously and falls back to the launcher icon if loading
        // fails; the user name below falls back to a fixed placeholder when it is empty.
        Glide.with(context)
                .load(XSSdk.getUserIcon())
                .error(R.mipmap.ic_launcher)
                .into(ivUser);

        ((TextView)findViewById(R.id.tv_user_name))
                .setText(!TextUtils.isEmpty(XSSdk.getUserName())
                        ? XSSdk.getUserName() : "账户名称");


        findViewById(R.id.iv_confirm).setOnClickListener(v->dismiss());
    }
}
