/*
 * Opens the withdraw dialog from the example host with a set user name and no icon. It then checks
 * the dialog's texts, its fallback icon and that confirm closes it.
 */
package com.valrera.android.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.example.ExampleHostTest;
import com.valrera.android.xsbusi.XSSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WithdrawLuckSuccessDialogTest extends ExampleHostTest {

    private Dialog open(String userName) {
        XSSdk.setUserIcon(null);
        XSSdk.setUserName(userName);
        host.findViewById(R.id.withdraw).performClick();
        // The click shows the dialog synchronously, so the latest dialog is the one just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheAmountAndStandInsForNoUserAndConfirmCloses() {
        // The host's 12.5 is expected with a suffix, and a null name is expected to give a fixed
        // placeholder text.
        Dialog dialog = open(null);
        assertEquals("12.5元", ((TextView) dialog.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("账户名称", ((TextView) dialog.findViewById(R.id.tv_user_name)).getText().toString());
        // The icon is read only after the queued main-thread work runs, since it is expected to be
        // set there.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = dialog.findViewById(R.id.iv_user_icon);
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.iv_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsTheSignedInUsersName() {
        Dialog dialog = open("小明");
        assertEquals("小明", ((TextView) dialog.findViewById(R.id.tv_user_name)).getText().toString());
    }
}
