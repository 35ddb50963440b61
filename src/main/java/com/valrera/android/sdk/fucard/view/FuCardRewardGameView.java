/*
 * Presents a six-card pick game as a view laid over an activity's content. show builds the layout
 * on the UI thread, adds the view full-screen and plays an entry animation. Cards pulse until the
 * player taps one or a countdown from 3 picks the first card; the chosen card flips, the reward
 * requested from FucardService when the layout was built is revealed, the other five flip to show
 * other cards, and the callback receives the reward. dismiss plays an exit animation and removes
 * the view, and detaching then clears the shared handler and stops the pulses.
 */
package com.valrera.android.sdk.fucard.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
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

public class FuCardRewardGameView extends FrameLayout {
    /**
     * Main-looper handler carrying the countdown ticks and the delayed result steps, so one
     * removeCallbacksAndMessages(null) drops them all.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    private TextView tvCountDown;

    /**
     * Only wraps the constructor; the view has no children, countdown or reward request until show
     * is called.
     */
    public static FuCardRewardGameView getInstance(Activity activity){
        return new FuCardRewardGameView(activity);
    }


    /**
     * Ten card images indexed 0 to 9; index 9 doubles as the image for a reward with non-zero
     * fudaiNums.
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
     * Row being filled; a new one replaces it before every third card.
     */
    private LinearLayout fuCardRowsView = null;
    /**
     * The six card views in build order; each one's tag holds its pulse AnimatorSet, cast back and
     * cancelled on a pick and on detach.
     */
    private List<View> fuCardRewardViews = new ArrayList<>();

    public interface FuCardRewardCallback{
        void onFuCardReward(FuCardReward reward);
        void onGoldReward(int amount);
    }


    private FuCardRewardCallback fuCardRewardCallback;

    /**
     * Returns this view so the setter can be chained after getInstance.
     */
    public FuCardRewardGameView setFuCardRewardCallback(FuCardRewardCallback fuCardRewardCallback) {
        this.fuCardRewardCallback = fuCardRewardCallback;
        return FuCardRewardGameView.this;
    }

    private void addFuCardReward(LinearLayout contentView){
        // i = 0 and i = 3 each start a new row, so six cards form two rows of three.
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

            // Zero width with weight 1 splits each row's width equally among its three cards.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            AnimatorSet animatorSet = new AnimatorSet();
            // The middle card (i % 3 == 1) grows from 0.95 to 1.05 while the outer two shrink from
            // 1.05 to 0.95, so neighbours pulse in opposite phase; with REVERSE and INFINITE each
            // keeps bouncing until cancelled.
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
            // Storing the set in the tag ties each pulse to its card for later cancelling.
            rewardView.setTag(animatorSet);
            rewardView.setOnClickListener(v->{
                onFuCardClick(rewardView);
            });
            fuCardRewardViews.add(rewardView);
            fuCardRowsView.addView(itemView,layoutParams);
        }
    }

    /**
     * Set on the first pick and never reset, so later taps and a late countdown tick return
     * immediately; one reveal per view.
     */
    private volatile boolean REWARD_DOING = false;

    private void onFuCardClick(View rewardView) {

        if(REWARD_DOING) return;
        REWARD_DOING = true;

        // Clears the pending countdown tick so the countdown cannot pick again after a tap.
        handler.removeCallbacksAndMessages(null);
        tvCountDown.setText("0S后自动做出选择");
        for (View v: fuCardRewardViews){
            ((AnimatorSet) v.getTag()).cancel();
            // Cancelled pulses freeze mid-scale, so every card is animated back to 1.0.
            v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .start();
        }

        rewardView.findViewById(R.id.fuCardShine).setVisibility(View.VISIBLE);
        // After 200 ms the chosen card flips without revealing its image (showFuCard false);
        // showFuCardResult sets and reveals that image.
        rewardView.postDelayed(()->{
            startFuCardRotationAnim(rewardView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // A missing reply gets one more 2 s wait; after that showFuCardResult runs
                    // regardless and takes its failure path if the field is still null.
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
     * Requires a reply with code 0; a missing or failed reply shows a message and closes the
     * overlay. For a successful tap the sequence is 200 ms pause, 1 s flip, this method, and 2 s
     * later the callback and dismiss.
     */
    final void showFuCardResult(View rewardView){
        // 结果未返回或领取失败
        if(rewardResult == null || rewardResult.code != 0){
            SafeToast.show(getContext(), rewardResult == null ? "福卡正在路上,请稍后领取" : rewardResult.msg,Toast.LENGTH_SHORT);
            dismiss();
            return;
        }
        ImageView fucardImageView = rewardView.findViewById(R.id.fucardRewardImg);
        if(rewardResult.fuCardReward.fudaiNums == 0){
            // index is treated as 1-based when fudaiNums is 0: index 1 maps to fucardRes[0], index
            // 10 to fucardRes[9].
            fucardImageView.setImageResource(fucardRes[rewardResult.fuCardReward.index - 1]);

        }else {
            fucardImageView.setImageResource(R.mipmap.ic_fucard_reward_9);
        }
        fucardImageView.setVisibility(View.VISIBLE);
        startRewardShowAnim(fucardImageView);


        // Entries are taken off the front of this list one per remaining card and used as 0-based
        // positions in fucardRes; cards left over after it empties get a random image.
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
        // The 2 s delay outlasts the other cards' 1 s flips, so all six are revealed before the
        // reward is handed on.
        handler.postDelayed(() -> showFuCardRewardResultFragment(rewardResult.fuCardReward),2000);
    }

    private void showFuCardRewardResultFragment(FuCardReward reward) {
        if(this.fuCardRewardCallback != null) this.fuCardRewardCallback.onFuCardReward(reward);
        // Closes whether or not a callback was set.
        dismiss();
    }


    private void startRewardShowAnim(View contentView){
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(contentView,"alpha",0,1);
        alphaAnimator.setDuration(200);
        alphaAnimator.start();
    }



    /**
     * Rotates the card 0° to 180° around its vertical axis in 1 s. At the end it optionally shows
     * and fades in the card's image, then forwards the end event to the given listener if there is
     * one.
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
     * Recursive 1 s countdown: starting from 4 it shows 3, 2, 1 and 0 one second apart, then picks
     * the first card through the normal click path.
     */
    private void startCountDown(int time){
        handler.postDelayed(()->{
            tvCountDown.setText((time - 1) +  "S后自动做出选择");
            if((time -1)> 0){
                startCountDown(time - 1);
            }else{
                onFuCardClick(fuCardRewardViews.get(0));
            }
        },1000);
    }


    /**
     * Translucent black backdrop (alpha 0xcc); being clickable, the overlay consumes taps so views
     * beneath it do not react.
     */
    public FuCardRewardGameView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#cc000000"));
        setClickable(true);

    }

    /**
     * Called from show just before the view is attached: inflates the layout into this view, sets
     * the prize line, starts the countdown, builds the cards and sends the reward request, which
     * stores its reply in rewardResult.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_fucard_reward,this);
        TextView amount = findViewById(R.id.fucardRewardText);
        amount.setText("集齐所有卡片，可获得" + FucardService.getInstance().getFuCardAmount() + "元现金奖励");
        tvCountDown = findViewById(R.id.autoRewardCountDown);
        startCountDown(4);


        LinearLayout rewardContainer = findViewById(R.id.rewardCardContainer);
        addFuCardReward(rewardContainer);

        FucardService.getInstance().getFuCardReward(rewardResult -> this.rewardResult = rewardResult);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears pending ticks and result steps, and stops the card pulses, once the overlay leaves
        // the window, whether through dismiss or through the activity going away.
        handler.removeCallbacksAndMessages(null);
        for (View v: fuCardRewardViews){
            ((AnimatorSet) v.getTag()).cancel();
        }
    }


    private void dismiss(){
        // Returns at once when the view is not attached, so a dismiss after removal does nothing.
        if(getParent() == null) return;
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.fucard_fragment_dialog_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The removal is posted instead of done inside the animation callback; removing
                // the view detaches it, which triggers onDetachedFromWindow's cleanup.
                post(() -> ((ViewGroup)getParent()).removeView(FuCardRewardGameView.this));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }



    /**
     * Can be called from any thread, as all work runs through runOnUiThread. The layout is built
     * before the view is added to android.R.id.content at full size, and the entry animation then
     * plays.
     */
    public void show(Activity activity) {
        activity.runOnUiThread(() -> {
            initView();
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            FrameLayout.LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            contentView.addView(this,layoutParams);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fucard_fragment_dialog_in);
            startAnimation(animation);
        });

    }
}
