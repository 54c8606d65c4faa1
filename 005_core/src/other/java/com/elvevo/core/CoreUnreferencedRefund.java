package com.elvevo.core;

import java.math.BigDecimal;

/**
 * The type Core unreferenced refund.
 */
public class CoreUnreferencedRefund {
    //Required values, passed into constructor.
    private BigDecimal amount;

    /**
     * Every field but amount and orderId starts null and stays null until its setter is called, so
     * each getter can return null.
     */
    private String orderId;
    private String cardHolderName;
    /**
     * Card number and CVV are held exactly as given, with no masking or format check.
     */
    private String cardNumber;
    private String cardCvv;
    private String cardType;
    private String expiryDate;
    private String reason;
    /**
     * A Boolean, so it can be null; unboxing an unset value into a boolean throws
     * NullPointerException.
     */
    private Boolean autoReady;
    private String operator;
    /**
     * The encrypted track data is read with the KSN of the key it was encrypted under, so set both
     * from the same card read.
     */
    private String encryptedTrackData;
    private String ksn;

    /**
     * CoreUnreferencedRefund constructor
     *
     * @param amount Amount of refund
     */
    public CoreUnreferencedRefund(BigDecimal amount) {
        // The amount is stored as given, with no check for null, sign or scale; orderId stays
        // null.
        this.amount = amount;
    }

    /**
     * CoreUnreferencedRefund constructor, passes in order id for the refund
     *
     * @param amount  Amount of refund
     * @param orderId Identifier for a purchase order
     */
    public CoreUnreferencedRefund(BigDecimal amount, String orderId) {
        // Both values are stored as given; a null orderId is kept as null.
        this.amount = amount;
        this.orderId = orderId;
    }

    /**
     * Sets the reason for the refund
     *
     * @param reason Reason for unreferenced refund
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Returns reason for the refund
     *
     * @return Reason refund happened
     */
    public String getReason() {
        return this.reason;
    }

    /**
     * Returns the refund amount
     *
     * @return Amount of refund
     */
    public BigDecimal getAmount() {
        return this.amount;
    }

    /**
     * Returns the order identifier for refunded purchase order
     *
     * @return Order identifier for purchase order
     */
    public String getOrderId() {
        return this.orderId;
    }

    /**
     * Set cardholders name for unreferenced refund
     *
     * @param cardHolderName Name of cardholder
     */
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Returns Name of cardholder for refund
     *
     * @return Cardholder name
     */
    public String getCardHolderName() {
        return this.cardHolderName;
    }

    /**
     * Sets the cardholders card number, used in the refund
     *
     * @param cardNumber Cardholders card number
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Returns the card number of the refund
     *
     * @return Card number for the refund
     */
    public String getCardNumber() {
        return this.cardNumber;
    }

    /**
     * Sets the cardholders cvv number, used in refund
     *
     * @param cardCvv Cardholders cvv number
     */
    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    /**
     * Returns the cvv number for card in the refund
     *
     * @return Cvv number for the refund
     */
    public String getCardCvv() {
        return this.cardCvv;
    }

    /**
     * Sets the card type for the refund
     *
     * @param cardType Type of card in refund
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Returns the card type for the refund
     *
     * @return Card type in refund
     */
    public String getCardType() {
        return this.cardType;
    }

    /**
     * Set the card expiry date for the refund
     *
     * @param expiryDate Cardholders expiry date
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Return the cardholders card expiry date for the refund
     *
     * @return Expiry date for card on refund
     */
    public String getExpiryDate() {
        return this.expiryDate;
    }

    /**
     * Returns true if ready flag is set to automatic on refund
     *
     * @return True for automatic ready or false
     */
    public Boolean getAutoReady() {
        return autoReady;
    }

    /**
     * Sets the value for automatic ready on refund message
     *
     * @param value Flag for automatic ready or not
     */
    public void setAutoReady(Boolean value) {
        this.autoReady = value;
    }

    /**
     * Sets the operator on transaction
     *
     * @param operator Name of operator
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Gets the operator name on transaction
     *
     * @return Name of operator
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Sets encrypted value for the unreferenced refund
     *
     * @param encryptedTrackData Encrypted value for the refund
     */
    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    /**
     * Gets encrypted value for the refund
     *
     * @return Encrypted value for the refund
     */
    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    /**
     * Sets the Key Serial Number for the value being sent for the refund
     *
     * @param ksn Key Serial Number for encrypted value for the refund
     */
    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    /**
     * Returns the Key Serial Number for the encrypted value on the refund
     *
     * @return Key Serial Number for Encrypted refund value
     */
    public String getKsn() {
        return ksn;
    }
}
