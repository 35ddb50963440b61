/*
 * The reward answer, which the reward request parses with JSON.parseObject.
 */
package com.valrera.android.sdk.fucard.bean;

/**
 * Answer to the reward request: code 0 carries fuCardReward, any other code a msg.
 */
public class FuCardRewardResult {
    public int code;
    public String msg;
    public FuCardReward fuCardReward;
}
