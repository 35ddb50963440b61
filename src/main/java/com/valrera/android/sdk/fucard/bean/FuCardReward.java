/*
 * One won card, as parsed from the reward answer.
 */
package com.valrera.android.sdk.fucard.bean;

/**
 * A won card: index is the face number from 1; a non-zero fudaiNums is a lucky bag.
 */
public class FuCardReward {
    public int index;
    public int fudaiNums;
}
