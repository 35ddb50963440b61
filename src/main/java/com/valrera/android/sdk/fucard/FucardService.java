/*
 * Holds the server's fu card config, which the base service loads, and asks the server for a
 * reward on the request thread. getRemainFucards and onFuCardWon share the instance lock, so a
 * copy never sees a half-done removal. FucardManager.init replaces the static instance, so
 * getInstance builds one only when none was made.
 */
package com.valrera.android.sdk.fucard;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.fucard.bean.FuCardConfig;
import com.valrera.android.sdk.fucard.bean.FuCardRewardResult;

import java.util.LinkedList;

/**
 * The fu card config from the server, cached, and the reward request.
 */
public class FucardService extends BaseService<FuCardConfig> {

    static final String ACTION_CONFIG = "fucard/config";
    static final String ACTION_REWARD = "fucard/reward";

    static FucardService instance;

    public static synchronized FucardService getInstance() {
        if (instance == null) {
            instance = new FucardService();
        }
        return instance;
    }

    @Override
    protected String getRequestAction() {
        return ACTION_CONFIG;
    }

    public String getFuCardAmount() {
        // An empty string means no config has arrived yet; the tests wait on exactly that.
        return config == null ? "" : config.fuCardAmount;
    }

    /**
     * A new list each call, since the card views consume it.
     */
    public synchronized LinkedList<Integer> getRemainFucards() {
        return config == null || config.remainFucards == null
                ? new LinkedList<>() : new LinkedList<>(config.remainFucards);
    }

    /**
     * Posts the reward request; the listener gets the parsed result, or null when the request
     * failed. A won card leaves the remaining faces, in memory and in the cache.
     */
    public void getFuCardReward(final OnFuCardRewardListener listener) {
        FucardManager.postRequest(ACTION_REWARD, getRequestBaseData().toString(), new FucardManager.RequestCallback() {
            @Override
            public void onRequestOk(String data) {
                FuCardRewardResult result = null;
                try {
                    result = JSON.parseObject(data, FuCardRewardResult.class);
                } catch (Exception e) {
                    FucardManager.OnEvent("ERROR_POSTREQUEST_DATA_" + ACTION_REWARD);
                }
                if (result != null && result.code == 0 && result.fuCardReward != null) {
                    // Faces are numbered from 1 in the answer but from 0 in the list, so index 3
                    // removes face 2. An answer with a non-zero code removes nothing but still
                    // reaches the listener.
                    onFuCardWon(result.fuCardReward.index - 1);
                }
                listener.onFuCardReward(result);
            }

            @Override
            public void onRequestError() {
                listener.onFuCardReward(null);
            }
        });
    }

    private synchronized void onFuCardWon(int face) {
        if (config != null && config.remainFucards != null) {
            // The face is boxed so List.remove drops that value; remove(int) would drop the entry
            // at that position instead.
            config.remainFucards.remove(Integer.valueOf(face));
            restoreConfig();
        }
    }

    public interface OnFuCardRewardListener {
        void onFuCardReward(FuCardRewardResult result);
    }
}
