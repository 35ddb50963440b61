/*
 * Common answer fields; here code is text, unlike the int code of the reward result.
 */
package com.valrera.android.sdk.fucard.bean;

/**
 * Fields of every server answer: code "0" is success, msg tells why otherwise.
 */
public class BaseRespBean {
    public String code;
    public String msg;
}
