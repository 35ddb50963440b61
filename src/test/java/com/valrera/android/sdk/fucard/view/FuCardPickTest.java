/*
 * Plays the pick with clock-driven frames. A tap or the countdown chooses a card, and the result
 * comes from the network thread. The test then moves the clock so the flip, the reveal of the
 * other faces and the close can run. Card faces are read back from the drawable resource names,
 * and the host's public field shows whether the reward callback fired.
 */
package com.valrera.android.sdk.fucard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.example.ExampleHostTest;
import com.valrera.android.sdk.fucard.FucardManager;
import com.valrera.android.sdk.fucard.FucardService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The fu card pick, as the host's dialog and as its overlay, against the stand-in server. */
public class FuCardPickTest extends ExampleHostTest {

    @Before
    public void awaitConfigWithPausedFrames() throws Exception {
        // Frames come only as the test moves the clock, so that running animations don't move it.
        ShadowChoreographer.setPaused(true);
        awaitConfig();
    }

    /** Moves the clock a frame at a time, as a screen would draw. */
    private static void idle(long millis) {
        // Steps of 16 ms until millis is reached; for example, idle(1500) runs 94 steps, or 1504
        // ms.
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private FuCardRewardFragment openDialog() {
        host.findViewById(R.id.fuCardDialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (FuCardRewardFragment) host.getSupportFragmentManager().findFragmentByTag("fucard");
    }

    private FuCardRewardGameView openOverlay() {
        host.findViewById(R.id.fuCardOverlay).performClick();
        ViewGroup content = host.findViewById(android.R.id.content);
        // The overlay is the last view added to the activity's content.
        return (FuCardRewardGameView) content.getChildAt(content.getChildCount() - 1);
    }

    private static View card(View root, int i) {
        ViewGroup rows = root.findViewById(R.id.rewardCardContainer);
        // Cards sit three to a row, so card 4 is row 1, column 1, the middle one.
        return ((ViewGroup) rows.getChildAt(i / 3)).getChildAt(i % 3).findViewById(R.id.fucardReward);
    }

    /** The face that a card shows, or -1 while it shows none. */
    private int face(View root, int i) {
        ImageView image = card(root, i).findViewById(R.id.fucardRewardImg);
        if (image.getVisibility() != View.VISIBLE) {
            return -1;
        }
        int resId = shadowOf(image.getDrawable()).getCreatedFromResId();
        // The face is the number after ic_fucard_reward_ in the drawable's resource name.
        return Integer.parseInt(host.getResources().getResourceEntryName(resId).replace("ic_fucard_reward_", ""));
    }

    @Test
    public void aTappedCardShowsTheWonFaceTheOthersTheRemainingOnesAndTheHostGetsTheReward() throws Exception {
        FuCardRewardFragment fragment = openDialog();
        View root = fragment.getView();
        assertEquals("集齐所有卡片，可获得100元现金奖励",
                ((TextView) root.findViewById(R.id.fucardRewardText)).getText().toString());
        card(root, 4).performClick();
        // The reward arrives on the request thread, so the test polls for it before moving the
        // clock.
        await(() -> fragment.rewardResult != null);
        idle(1500);

        int won = fragment.rewardResult.fuCardReward.index - 1;
        assertEquals(won, face(root, 4));
        idle(1000);
        // The five untapped cards shown (0, 1, 2, 3 and 5) are expected to carry, in order, the
        // first five of faces 0 to 8 without the won one.
        List<Integer> remain = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8));
        remain.remove(Integer.valueOf(won));
        assertEquals(List.of(remain.get(0), remain.get(1), remain.get(2), remain.get(3), remain.get(4)),
                List.of(face(root, 0), face(root, 1), face(root, 2), face(root, 3), face(root, 5)));

        // After two more seconds the host is expected to have the reward and the dialog to be
        // gone.
        idle(2000);
        assertEquals(won + 1, host.fuCardReward.index);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("fucard"));
    }

    @Test
    public void withoutATapTheCountdownPicksCardZero() {
        View root = openDialog().getView();
        TextView countDown = root.findViewById(R.id.autoRewardCountDown);
        // The text is expected to count 3, 2, 1, 0 one second apart, and then card 0 is expected
        // to shine.
        for (int second = 3; second >= 0; second--) {
            idle(1000);
            assertEquals(second + "S后自动做出选择", countDown.getText().toString());
        }
        assertEquals(View.VISIBLE, card(root, 0).findViewById(R.id.fuCardShine).getVisibility());
        assertNotEquals(View.VISIBLE, card(root, 1).findViewById(R.id.fuCardShine).getVisibility());
    }

    @Test
    public void onceAllNineAreWonTheLuckyBagShows() throws Exception {
        // Nine direct requests are expected to empty the remaining faces, after which a tap is
        // expected to show face 9.
        for (int i = 0; i < 9; i++) {
            CompletableFuture<Object> won = new CompletableFuture<>();
            FucardService.getInstance().getFuCardReward(won::complete);
            won.get(10, TimeUnit.SECONDS);
        }
        FuCardRewardFragment fragment = openDialog();
        card(fragment.getView(), 2).performClick();
        await(() -> fragment.rewardResult != null);
        idle(1500);
        assertEquals(9, face(fragment.getView(), 2));
    }

    @Test
    public void withNoServerOrAnErrorCodeTheDialogToastsAndClosesWithoutTheCallback() throws Exception {
        // Re-inits to a path the server does not know, so the reward answer is an error with a
        // message, which the dialog is expected to toast.
        FucardManager.init(host, address() + "closed/");
        FuCardRewardFragment fragment = openDialog();
        card(fragment.getView(), 0).performClick();
        await(() -> fragment.rewardResult != null);
        idle(4000);
        assertEquals("未知请求: /closed/fucard/reward", ShadowToast.getTextOfLatestToast());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("fucard"));

        // With the server stopped, the request fails on the network, which is expected to bring a
        // fixed toast instead.
        server.stop();
        card(openDialog().getView(), 0).performClick();
        idle(4000);
        assertEquals("福卡正在路上,请稍后领取", ShadowToast.getTextOfLatestToast());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("fucard"));
        // Neither case reached the host's reward callback.
        assertNull(host.fuCardReward);
    }

    @Test
    public void theOverlayPicksCardZeroByCountdownAndLeavesAfterTheReward() throws Exception {
        FuCardRewardGameView overlay = openOverlay();
        // Four seconds let the countdown pick card 0 with no tap.
        idle(4000);
        await(() -> overlay.rewardResult != null);
        idle(1500);
        int won = overlay.rewardResult.fuCardReward.index - 1;
        assertEquals(won, face(overlay, 0));

        idle(2500);
        assertEquals(won + 1, host.fuCardReward.index);
        assertNull(overlay.getParent());
    }

    @Test
    public void cardsStopPulsingWhenTheOverlayGoesBeforeAPick() {
        FuCardRewardGameView overlay = openOverlay();
        idle(500);
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        // Each card keeps its pulse animation in its tag, and removing the overlay is expected to
        // stop it.
        assertFalse(((AnimatorSet) card(overlay, 0).getTag()).isRunning());
    }

    @Test
    public void withNoServerTheOverlayToastsAndLeavesWithoutTheCallback() {
        // The overlay is expected to handle a network failure like the dialog does: toast, leave
        // and make no callback.
        server.stop();
        FuCardRewardGameView overlay = openOverlay();
        card(overlay, 3).performClick();
        idle(4000);
        assertEquals("福卡正在路上,请稍后领取", ShadowToast.getTextOfLatestToast());
        assertNull(overlay.getParent());
        assertNull(host.fuCardReward);
    }
}
