/*
 * Parsed from the config answer and carries the base code and msg fields.
 */
package com.valrera.android.sdk.fucard.bean;

import java.util.List;

/**
 * The fu card config: the cash amount for a full set and the faces (0..9) not yet won.
 */
public class FuCardConfig extends BaseRespBean {
    public String fuCardAmount;
    public List<Integer> remainFucards;
}
