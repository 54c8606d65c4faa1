/*
 * Sale result that extends CoreResponse with the input method, a list of EMV tags, an order id, a
 * tip and a cash-back amount. The EMV tag list is created empty in the constructor. The other
 * added fields start as null.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.InputMethod;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class CoreSaleResponse extends CoreResponse implements Serializable {

    private InputMethod inputMethod;
    private ArrayList<CoreEmvTag> emvTags;

    private String orderId;

    private CoreTip tip;
    private BigDecimal cashBackAmount;


    /**
     * Because the tag list starts as an empty list, callers can iterate it without a null check
     * unless setEmvTags(null) is called.
     */
    public CoreSaleResponse() {
        emvTags = new ArrayList<>();
    }

    public InputMethod getInputMethod() {
        return inputMethod;
    }

    /**
     * Returns the same list reference as getEmvTags, so a change made through either getter is
     * seen by both.
     */
    public ArrayList<CoreEmvTag> getEmvTagListArray() {
        return emvTags;
    }

    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    public ArrayList<CoreEmvTag> getEmvTags() {
        return emvTags;
    }

    /**
     * Replaces the list with the caller's reference, which drops the list created in the
     * constructor.
     */
    public void setEmvTags(ArrayList<CoreEmvTag> emvTags) {
        this.emvTags = emvTags;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }


    public BigDecimal getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount(BigDecimal cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }
    public CoreTip getTip() {
        return tip;
    }

    public void setTip(CoreTip tip) {
        this.tip = tip;
    }
}
