/*
 * Refund request that extends CoreUnreferencedRefund with a card account, a device id, an
 * encrypted PIN block with its own KSN, and a voucher. All added fields start as null and are set
 * through setters.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CardAccount;

import java.math.BigDecimal;

public class CoreUnreferencedRefundEbt extends CoreUnreferencedRefund {

    private CardAccount cardAccount;
    private String deviceId;
    /**
     * Set independently of pinBlockKsn. Nothing here checks that the two are provided together.
     */
    private String encryptedPinBlock;
    private CoreVoucher voucher;
    /**
     * A separate value from the ksn inherited for track data. Each one is set through its own
     * setter.
     */
    private String pinBlockKsn;


    /**
     * Uses the parent's amount-only constructor. Because the parent has no order-id setter, an
     * instance of this class always has a null order id.
     */
    public CoreUnreferencedRefundEbt(BigDecimal amount) {
        super(amount);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public CoreVoucher getVoucher() {
        return voucher;
    }

    public void setVoucher(CoreVoucher voucher) {
        this.voucher = voucher;
    }

    public CardAccount getCardAccount() {
        return cardAccount;
    }

    public void setCardAccount(CardAccount cardAccount) {
        this.cardAccount = cardAccount;
    }

    public void setEncryptedPinBlock(String encryptedPinBlock) {
        this.encryptedPinBlock = encryptedPinBlock;
    }

    public String getEncryptedPinBlock() {
        return encryptedPinBlock;
    }

    public void setPinBlockKsn(String pinBlockKsn) {
        this.pinBlockKsn = pinBlockKsn;
    }

    public String getPinBlockKsn() {
        return pinBlockKsn;
    }

}
