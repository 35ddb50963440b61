/*
 * Runs a pick-a-card dialog: six pulsing cards are laid out in two rows of three, and a countdown
 * label ticks down from 3. The player's tap, or the first card once the countdown reaches 0,
 * starts the reveal. While the cards are on screen, the reward is requested from FucardService and
 * the reply is stored in rewardResult. After the chosen card flips, showFuCardResult reads that
 * field, shows the won card and flips the other five, then hands the reward to the callback and
 * dismisses. All timed steps share one main-thread handler, so clearing it stops any pending tick
 * or step.
 */
package com.valrera.android.sdk.fucard.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.fucard.FucardService;
import com.valrera.android.sdk.fucard.R;
import com.valrera.android.sdk.fucard.bean.FuCardReward;
import com.valrera.android.sdk.fucard.bean.FuCardRewardResult;
import com.valrera.android.sdk.fucard.utils.SafeToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class FuCardRewardFragment extends BaseDialogFragment {
    /**
     * Every countdown tick and delayed result step is posted here, which lets a single
     * removeCallbacksAndMessages(null) cancel all of them at once.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    private TextView tvCountDown;

    /**
     * Returns a new fragment on each call; a callback can then be attached with
     * setFuCardRewardCallback.
     */
    public static FuCardRewardFragment getInstance(){
        return new FuCardRewardFragment();
    }



    @Override
    public int intLayoutId() {
        return R.layout.fragment_fucard_reward;
    }

    @Override
    public void convertView(ViewHolder holder, BaseDialogFragment dialog) {
        // Fills the inflated layout in this order: the prize line, then the countdown, then the
        // cards, then the reward request, so the countdown is already running while the cards are
        // built and the request is sent.
        TextView amount = holder.getView(R.id.fucardRewardText);
        amount.setText("集齐所有卡片，可获得" + FucardService.getInstance().getFuCardAmount() + "元现金奖励");

        tvCountDown = holder.getView(R.id.autoRewardCountDown);
        startCountDown(4);


        LinearLayout rewardContainer = holder.getView(R.id.rewardCardContainer);
        addFuCardReward(rewardContainer);

        // The reply is only stored here; nothing reads it until the chosen card has finished
        // flipping, and the field stays null if no reply has come by then.
        FucardService.getInstance().getFuCardReward(rewardResult -> this.rewardResult = rewardResult);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending countdown ticks and result steps, and stops the card pulses, so none of
        // them runs against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        for (View v: fuCardRewardViews){
            ((AnimatorSet) v.getTag()).cancel();
        }
    }




    /**
     * Ten card images addressed by position 0 to 9; the last one is also the image shown when the
     * reward has a non-zero fudaiNums.
     */
    private int[] fucardRes = new int[]{
            R.mipmap.ic_fucard_reward_0,
            R.mipmap.ic_fucard_reward_1,
            R.mipmap.ic_fucard_reward_2,
            R.mipmap.ic_fucard_reward_3,
            R.mipmap.ic_fucard_reward_4,
            R.mipmap.ic_fucard_reward_5,
            R.mipmap.ic_fucard_reward_6,
            R.mipmap.ic_fucard_reward_7,
            R.mipmap.ic_fucard_reward_8,
            R.mipmap.ic_fucard_reward_9,
    };


    /**
     * Row currently being filled; addFuCardReward replaces it before every third card.
     */
    private LinearLayout fuCardRowsView = null;
    /**
     * The six clickable card views in build order; each view's tag holds its pulse AnimatorSet,
     * which onFuCardClick and onDestroyView cast back and cancel.
     */
    private List<View> fuCardRewardViews = new ArrayList<>();

    public interface FuCardRewardCallback{
        void onFuCardReward(FuCardReward reward);
        void onGoldReward(int amount);
    }


    private FuCardRewardCallback fuCardRewardCallback;

    /**
     * Returns this instance so the setter can be chained after getInstance.
     */
    public FuCardRewardFragment setFuCardRewardCallback(FuCardRewardCallback fuCardRewardCallback) {
        this.fuCardRewardCallback = fuCardRewardCallback;
        return FuCardRewardFragment.this;
    }

    private void addFuCardReward(LinearLayout contentView){
        // Builds six cards; i = 0 and i = 3 each open a new row, giving two rows of three.
        for (int i = 0; i < 6; i++) {
            if(i % 3 == 0){
                fuCardRowsView = new LinearLayout(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                contentView.addView(fuCardRowsView,layoutParams);
            }

            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_fucard_reward, null);
            View rewardView = itemView.findViewById(R.id.fucardReward);

            // Zero width plus weight 1 makes the three cards of a row share its width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            AnimatorSet animatorSet = new AnimatorSet();
            // The middle card of each row (i % 3 == 1) scales 0.95 to 1.05 while its neighbours
            // scale 1.05 to 0.95, so adjacent cards pulse in opposite phase; REVERSE with INFINITE
            // bounces each one back and forth until cancelled.
            ObjectAnimator scaleX = (i % 3) == 1 ? ObjectAnimator.ofFloat(rewardView,"ScaleX",.95f,1.0f,1.05f) : ObjectAnimator.ofFloat(rewardView,"ScaleX",1.05f,1.0f,.95f);
            scaleX.setDuration(1000);
            scaleX.setRepeatMode(ValueAnimator.REVERSE);
            scaleX.setRepeatCount(ValueAnimator.INFINITE);

            ObjectAnimator scaleY =  (i % 3) == 1 ? ObjectAnimator.ofFloat(rewardView,"ScaleY",.95f,1.0f,1.05f) : ObjectAnimator.ofFloat(rewardView,"ScaleY",1.05f,1.0f,.95f);
            scaleY.setDuration(1000);
            scaleY.setRepeatMode(ValueAnimator.REVERSE);
            scaleY.setRepeatCount(ValueAnimator.INFINITE);
            animatorSet.play(scaleX).with(scaleY);
            animatorSet.start();
            // The running set is kept in the view's tag so it can be found and cancelled later
            // without a separate list.
            rewardView.setTag(animatorSet);
            rewardView.setOnClickListener(v->{
                onFuCardClick(rewardView);
            });
            fuCardRewardViews.add(rewardView);
            fuCardRowsView.addView(itemView,layoutParams);
        }
    }

    /**
     * Set by the first pick and never cleared, so a second tap or a late countdown tick returns at
     * once; each fragment reveals one card only.
     */
    private volatile boolean REWARD_DOING = false;

    private void onFuCardClick(View rewardView) {

        if(REWARD_DOING) return;
        REWARD_DOING = true;

        // Removes any pending countdown tick so a manual pick cannot be followed by an automatic
        // one.
        handler.removeCallbacksAndMessages(null);
        tvCountDown.setText("0S后自动做出选择");
        for (View v: fuCardRewardViews){
            ((AnimatorSet) v.getTag()).cancel();
            // Cancelling leaves each card at whatever scale the pulse had reached, so every card
            // is eased back to 1.0.
            v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .start();
        }

        rewardView.findViewById(R.id.fuCardShine).setVisibility(View.VISIBLE);
        // After 200 ms the chosen card flips; its image stays hidden through the flip (showFuCard
        // false) because showFuCardResult sets and reveals it itself.
        rewardView.postDelayed(()->{
            startFuCardRotationAnim(rewardView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // If no reply has arrived when the flip ends, the result step waits 2 s more
                    // and then runs anyway, taking the failure path if the field is still null.
                    if(rewardResult == null){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showFuCardResult(rewardView);
                            }
                        },2000);
                    }else{
                        showFuCardResult(rewardView);
                    }
                }
            },false);
        },200);

    }


    FuCardRewardResult rewardResult;
    /**
     * Needs rewardResult to hold a successful reply; otherwise it shows a message and closes. On
     * success a tap gives this timeline: 200 ms pause, 1 s flip, this method, then 2 s later the
     * callback and dismissal.
     */
    final void showFuCardResult(View rewardView){
        // 结果未返回或领取失败
        if(rewardResult == null || rewardResult.code != 0){
            SafeToast.show(getActivity(), rewardResult == null ? "福卡正在路上,请稍后领取" : rewardResult.msg,Toast.LENGTH_SHORT);
            dismissAllowingStateLoss();
            return;
        }
        ImageView fucardImageView = rewardView.findViewById(R.id.fucardRewardImg);
        if(rewardResult.fuCardReward.fudaiNums == 0){
            // With fudaiNums 0, index is read as 1-based: index 3 shows fucardRes[2].
            fucardImageView.setImageResource(fucardRes[rewardResult.fuCardReward.index - 1]);

        }else {
            fucardImageView.setImageResource(R.mipmap.ic_fucard_reward_9);
        }
        fucardImageView.setVisibility(View.VISIBLE);
        startRewardShowAnim(fucardImageView);


        // Each other card gets the next entry taken off the front of this list, used directly as a
        // 0-based position in fucardRes; once the list runs out, the remaining cards get a random
        // one of the ten images.
        LinkedList<Integer> remainFucards = FucardService.getInstance().getRemainFucards();
        for (View v: fuCardRewardViews){
            if(v == rewardView) continue;
            ImageView reward = v.findViewById(R.id.fucardRewardImg);
            if(remainFucards.isEmpty()){
                reward.setImageResource(fucardRes[new Random().nextInt(fucardRes.length)]);
            }else{
                reward.setImageResource(fucardRes[remainFucards.removeFirst()]);
            }
            startFuCardRotationAnim(v,null,true);
        }
        // Leaves 2 s for the five other cards to finish their 1 s flips before the reward is
        // handed over.
        handler.postDelayed(() -> showFuCardRewardResultFragment(rewardResult.fuCardReward),2000);
    }

    private void showFuCardRewardResultFragment(FuCardReward reward) {
        // Dismisses even when no callback was set, so the dialog closes after every successful
        // reveal.
        if(this.fuCardRewardCallback != null) this.fuCardRewardCallback.onFuCardReward(reward);
        dismissAllowingStateLoss();
    }


    private void startRewardShowAnim(View contentView){
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(contentView,"alpha",0,1);
        alphaAnimator.setDuration(200);
        alphaAnimator.start();
    }



    /**
     * Turns a card 180° about its vertical axis over 1 s. When showFuCard is true the card's image
     * is made visible and faded in at the end; the optional listener is then told the flip ended.
     */
    private void startFuCardRotationAnim(View rewardView, Animator.AnimatorListener animatorListener,boolean showFuCard){
        ObjectAnimator rotationY = ObjectAnimator.ofFloat(rewardView,"RotationY",0,180);
        rotationY.setDuration(1000);
        rotationY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(showFuCard){
                    View v = rewardView.findViewById(R.id.fucardRewardImg);
                    v.setVisibility(View.VISIBLE);
                    startRewardShowAnim(v);
                }
                if(animatorListener!=null)animatorListener.onAnimationEnd(animation);
            }
        });
        rotationY.start();

    }


    /**
     * Each call waits 1 s, shows time - 1 and recurses while that is above 0. From 4, the labels
     * 3, 2, 1 and 0 appear one second apart, and at 0 the first card is picked, about 4 s after
     * the countdown started.
     */
    private void startCountDown(int time){

        handler.postDelayed(()->{
            tvCountDown.setText((time - 1) +  "S后自动做出选择");
            if((time -1)> 0){
                startCountDown(time - 1);
            }else{
                // The auto-pick goes through the same path as a tap, so REWARD_DOING still blocks
                // it if a card was already chosen.
                onFuCardClick(fuCardRewardViews.get(0));
            }
        },1000);
    }



}
