/*
 * Prompts the user to log in with WeChat, and login is allowed only when a privacy consent
 * checkbox is ticked. onStart bolds the labels, picks the checkbox's starting state from the
 * channel, and turns the two policy phrases in the consent text into links that open web pages.
 * Pressing the login button with the box ticked starts XSBusiSdk.wxBind. On success the dialog
 * notifies the registered callback and closes; on error it closes and shows the error in a toast.
 * The back key does nothing here.
 */
package com.valrera.android.sdk.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.XSBusiSdk;

public class WxLoginDialog extends BaseDialog{

    private final Context context;
    private CheckBox wxLoginCb;
    private View wxLoginBtn;
    /**
     * Optional; it is notified only after a successful bind, just before the dialog dismisses.
     */
    private OnWxLoginSuccessCallback callback;

    public WxLoginDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setOnWxLoginSuccessCallback(OnWxLoginSuccessCallback callback) {
        this.callback = callback;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_wx_login;
    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView wxLoginText = findViewById(R.id.wxLoginText);
        wxLoginText.getPaint().setFakeBoldText(true);
        TextView wxLoginTipText = findViewById(R.id.wxLoginTipText);
        wxLoginTipText.getPaint().setFakeBoldText(true);

        wxLoginCb = findViewById(R.id.wxLoginPrivacy);
        wxLoginBtn = findViewById(R.id.wxLoginBtn);

        // Consent starts unchecked when XSBusiSdk reports a coop channel without attr, or for the
        // one named channel below; every other channel starts with the box ticked.
        if (XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr()) {
            wxLoginCb.setChecked(false);
        } else if ("EE_DEFAUL".equals(ChannelTools.getChannel())) {
            wxLoginCb.setChecked(false);
        } else {
            wxLoginCb.setChecked(true);
        }
        wxLoginBtn.setOnClickListener(v->{
            // Login proceeds only with consent; otherwise a short toast asks the user to tick the
            // box.
            if (wxLoginCb.isChecked()) {
                tryBindWx();
            } else {
                SafeToast.show(context, "请勾选阅读隐私政策及用户协议后进行微信登录", Toast.LENGTH_SHORT);
            }
        });

        TextView wxLoginPrivacyText = findViewById(R.id.wxLoginPrivacyText);
        wxLoginPrivacyText.getPaint().setFakeBoldText(true);
        // The movement method must be set for the ClickableSpans built below to receive taps;
        // without it the links are drawn but do nothing.
        wxLoginPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // The spans are built from the layout's current text, so that text must contain both
        // policy phrases.
        SpannableString privacyString = getClickableSpan(wxLoginPrivacyText.getText().toString());
        wxLoginPrivacyText.setText(privacyString);

    }

    private void tryBindWx() {
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {

            @Override
            public void onWxBindSuccess() {
                if(callback!=null){
                    callback.onWxLoginSuccess();
                }
                // The callback runs first, then the dialog closes.
                dismiss();
            }

            @Override
            public void onWxBindError(String err) {
                // On failure the dialog closes and the bind's error string is shown unchanged in a
                // toast.
                dismiss();
                SafeToast.show(context,err,Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Wraps the first occurrence of each phrase. Both phrases are four characters long, so each
     * span covers index to index + 4; for example, a phrase at index 6 gets span 6..10. Each link
     * opens its page with ACTION_VIEW through the dialog's context.
     */
    private SpannableString getClickableSpan(String text) {
        View.OnClickListener listener = v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://gameweb.example/ttyss4/pprivacy.html")
            );

            context.startActivity(intent);
        };
        View.OnClickListener listener2 = v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://gameweb.example/ttyss4/pservice.html")
            );

            context.startActivity(intent);
        };
        SpannableString ss = new SpannableString(text);

        int index = text.indexOf("隐私政策");
        int index1 = text.indexOf("用户协议");
        ss.setSpan(new Clickable(listener), index, index + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new Clickable(listener2), index1, index1 + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private static class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        /**
         * Draws the link text red with no underline, replacing the default span styling.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            //设置链接文字颜色
            ds.setColor(Color.parseColor("#FF3020"));
            ds.setUnderlineText(false);
        }
    }


    /**
     * This empty override means the back key neither dismisses nor cancels the dialog.
     */
    @Override
    public void onBackPressed() {

    }

    public interface OnWxLoginSuccessCallback{
        void onWxLoginSuccess();
    }
}
