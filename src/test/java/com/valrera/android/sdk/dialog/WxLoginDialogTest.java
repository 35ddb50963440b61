/*
 * Drives the login dialog through the example host. Each open sets the SDK's channel flags and the
 * CHANNEL meta-data. The tests then check the privacy box's start state, the refusal when the box
 * is unticked, both bind outcomes and the clickable policy phrases.
 */
package com.valrera.android.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.example.ExampleHostTest;
import com.valrera.android.xsbusi.XSBusiSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WxLoginDialogTest extends ExampleHostTest {

    private WxLoginDialog open(boolean coopChannel, boolean attr, String channel, String bindError) {
        XSBusiSdk.setCoopChannel(coopChannel);
        XSBusiSdk.setAttr(attr);
        XSBusiSdk.setWxBindError(bindError);
        Bundle metaData = new Bundle();
        metaData.putString("CHANNEL", channel);
        // Written into the shadow package manager's package info, so ChannelTools reads this
        // bundle when the dialog asks for the channel.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData = metaData;
        host.findViewById(R.id.wxLogin).performClick();
        return (WxLoginDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean ticked(WxLoginDialog dialog) {
        return ((CheckBox) dialog.findViewById(R.id.wxLoginPrivacy)).isChecked();
    }

    @Test
    public void privacyBoxStartsUntickedForACoopChannelWithoutAttributionOrTheDefaultChannel() {
        // The box is expected unticked for a coop channel without attribution and for one named
        // channel value, and ticked for a coop channel with attribution.
        assertFalse(ticked(open(true, false, "GAME", null)));
        assertFalse(ticked(open(false, false, "EE_DEFAUL", null)));
        assertTrue(ticked(open(true, true, "GAME", null)));
    }

    @Test
    public void anUntickedBoxToastsTheHintAndBindsNothing() {
        WxLoginDialog dialog = open(false, false, null, null);
        ((CheckBox) dialog.findViewById(R.id.wxLoginPrivacy)).setChecked(false);
        dialog.findViewById(R.id.wxLoginBtn).performClick();
        // Expected: a hint toast, the dialog left open and no success callback to the host.
        assertEquals("请勾选阅读隐私政策及用户协议后进行微信登录", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(host.wxLoggedIn);
    }

    @Test
    public void bindingCallsTheHostOnSuccessAndToastsTheErrorOnFailure() {
        // A set bind error makes the bind fail. The dialog still closes and its error text is
        // toasted, but the host is not told.
        WxLoginDialog dialog = open(false, false, null, "绑定失败");
        dialog.findViewById(R.id.wxLoginBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("绑定失败", ShadowToast.getTextOfLatestToast());
        assertFalse(host.wxLoggedIn);

        // A fresh open with no error binds and reaches the host's callback.
        dialog = open(false, false, null, null);
        dialog.findViewById(R.id.wxLoginBtn).performClick();
        assertTrue(host.wxLoggedIn);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePrivacyPhrasesOpenTheirPagesAndBackIsIgnored() {
        WxLoginDialog dialog = open(false, false, null, null);
        assertEquals("http://gameweb.example/ttyss4/pprivacy.html", tap(dialog, "隐私政策").getDataString());
        Intent service = tap(dialog, "用户协议");
        assertEquals(Intent.ACTION_VIEW, service.getAction());
        assertEquals("http://gameweb.example/ttyss4/pservice.html", service.getDataString());

        // Back is expected not to close the dialog, even after the queued work runs.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    private Intent tap(WxLoginDialog dialog, String phrase) {
        TextView text = dialog.findViewById(R.id.wxLoginPrivacyText);
        // Each phrase is four characters, so the span over start to start + 4 is the one for that
        // phrase. Its onClick starts the page, which the shadow records.
        int start = text.getText().toString().indexOf(phrase);
        ((Spanned) text.getText()).getSpans(start, start + 4, ClickableSpan.class)[0].onClick(text);
        return shadowOf(host).getNextStartedActivity();
    }
}
