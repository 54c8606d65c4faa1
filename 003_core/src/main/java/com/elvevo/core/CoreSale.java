package com.elvevo.core;

import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.FallbackReason;
import com.elvevo.core.common.enums.SaleRequestType;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TipType;
import com.elvevo.core.common.enums.TransactionType;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Represents a sale request that will be processed by the terminal
 */
public class CoreSale implements Serializable {
    /**
     * This stays null after the no-argument constructor until setAmount is called.
     */
    private BigDecimal amount;

    @Optional
    private String cardType;

    @Optional
    private String orderId;

    /**
     * Because the class is Serializable, any non-null CoreTip, CoreTax, CoreSignature or
     * CoreSecureCard held here must also be serializable. Otherwise writing the sale throws
     * NotSerializableException.
     */
    @Optional
    private CoreTip tip;

    @Optional
    private CoreTax tax;

    @Optional
    private Boolean autoReady;

    @Optional
    private CoreSignature signature;

    @Optional
    private boolean contactlessTransaction;

    /**
     * Boolean wrappers such as this one have three states, where null means the value was never
     * set.
     */
    @Optional
    private Boolean fallback;

    @Optional
    private Boolean enableEmv;

    @Optional
    private Boolean msrOnly;

    @Optional
    private String deviceType;

    @Optional
    protected String cardHolderName;

    @Optional
    protected String maskedPan;

    @Optional
    protected TransactionType transactionType;

    @Optional
    private String expiryDate;

    @Optional
    private String encryptedPinBlock;

    @Optional
    private String pinBlockKsn;

    @Optional
    private String serial;

    @Optional
    private String deviceFirmware;

    @Optional
    private String dateTime;

    @Optional
    private String downGradeType;

    /**
     * This defaults to 0 when never set.
     */
    @Optional
    private int firstDigitOfPan;

    @Optional
    private FallbackReason fallbackReason;

    /**
     * This defaults to NOTSPECIFIED rather than null, though setDebitAccountType still accepts
     * null.
     */
    @Optional
    private DebitAccountType debitAccountType = DebitAccountType.NOTSPECIFIED;

    @Optional
    private SaleRequestType saleRequestType;

    @Optional
    private TerminalCategory terminalCategory;

    @Optional
    private SignatureCollection signatureCollection;

    @Optional
    private CoreEmvType emvType;

    @Optional
    private CoreTransactionInputMethod transactionInputMethod;

    @Optional
    private CoreSecureCard coreSecureCard;

    @Optional
    private boolean delayedAuthEnabled;

    @Optional
    private boolean signatureRequired;

    @Optional
    private boolean giftCard;

    /**
     * This defaults to 0, which getCardRequestTimeout treats as no limit.
     */
    @Optional
    private int cardRequestTimeout;

    @Optional
    private Boolean displayAmountAtStart;

    public CoreSale() {
    }

    public CoreSale(BigDecimal amount) {
        // setScale(2) without a rounding mode throws ArithmeticException whenever digits would be
        // dropped. For example, 10 becomes 10.00 and 1.230 becomes 1.23, but 1.234 fails. A null
        // amount throws NullPointerException.
        this.amount = amount.setScale(2);
    }

    public CoreSale(BigDecimal amount, String orderId) {
        // Delegating keeps the same scale rule and the same exceptions for the amount.
        this(amount);
        this.orderId = orderId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        // The amount is stored as given, with no scaling. So 10.5 keeps scale 1 here, while the
        // constructor would turn it into 10.50.
        this.amount = amount;
    }

    public String getOrderId() {
        // Only the two-argument constructor sets the order id, so it is null otherwise.
        return orderId;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Gets the card type requested on the payment
     *
     * @return String type
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * Adds the parameters to apply tax on the sale
     *
     * @param tax CoreTax
     */
    public void addTax(CoreTax tax) {
        // This replaces any earlier tax, and passing null removes it.
        this.tax = tax;
    }

    /**
     * Gets the parameters of the tax that should be applied on the sale
     *
     * @return CoreTax
     */
    public CoreTax getTax() {
        return tax;
    }

    public void setTip(CoreTip tip) {
        this.tip = tip;
    }

    /**
     * Adds a fixed tip amount of which the payment will be started with
     *
     * @param tipAmount BigDecimal
     */
    public void addTipWithAmount(BigDecimal tipAmount) {
        // This replaces any tip set earlier, including one from setTip, and always marks the new
        // tip as a fixed amount.
        this.tip = new CoreTip();
        this.tip.setAmount(tipAmount);
        this.tip.setTipType(TipType.FIXED_AMOUNT);
    }

    /**
     * Gets the parameters/tip information of the tip that should be applied to the sale
     *
     * @return CoreTip
     */
    public CoreTip getTip() {
        return tip;
    }

    /**
     * Gets value determining if the Sale needs to be connected using device manager
     *
     * @return Boolean
     */
    public Boolean getAutoReady() {
        return autoReady;
    }

    /**
     * Set value of fall back
     *
     * @param value boolean
     */
    public void setFallback(Boolean value) {
        fallback = value;
    }

    /**
     * Get value of fall back
     *
     * @return boolean
     */
    public Boolean getFallback() {
        return fallback;
    }

    /**
     * Set value determining if the Sale needs to be connected using device manager
     */
    public void setAutoReady(Boolean value) {
        autoReady = value;
    }

    /**
     * Gets the attached signature of the sale
     *
     * @return CoreSignature
     */
    public CoreSignature getSignature() {
        return signature;
    }

    /**
     * Set the signature for the sale
     *
     * @param signature signature
     */
    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    /**
     * @return true if is contactless transaction, false if not
     */
    public boolean getContactlessTransaction() {
        return contactlessTransaction;
    }

    /**
     * @param contactlessTransaction is transaction contactless
     */
    public void setContactlessTransaction(boolean contactlessTransaction) {
        this.contactlessTransaction = contactlessTransaction;
    }

    /**
     * @param enableEmv is transaction emv
     */
    public void setEnableEmv(Boolean enableEmv) {
        this.enableEmv = enableEmv;
    }

    /**
     * @return true if is emv transaction is enable, false if not
     */
    public Boolean getEnableEmv() {
        return enableEmv;
    }

    /**
     * @param msrOnly true if only the magnetic stripe reader should be used
     */
    public void setmsrOnly(Boolean msrOnly) {
        this.msrOnly = msrOnly;
    }

    /**
     * @return msrOnly true if only the magnetic stripe reader should be used
     */
    public Boolean getmsrOnly() {
        return msrOnly;
    }

    /**
     * @param deviceType type of the device
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return device type
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @return return masked pan
     */
    public String getMaskedPAN() {
        return maskedPan;
    }

    /**
     * @param maskedPan of the credit card
     */
    public void setMaskedPAN(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    /**
     * @return return card holder name
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * @param cardHolderName on credit card
     */
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * @return return transaction type
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * @param transactionType of the transaction
     */
    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getEncryptedPinBlock() {
        return encryptedPinBlock;
    }

    public void setEncryptedPinBlock(String encryptedPinBlock) {
        this.encryptedPinBlock = encryptedPinBlock;
    }

    public String getPinBlockKsn() {
        return pinBlockKsn;
    }

    public void setPinBlockKsn(String pinBlockKsn) {
        this.pinBlockKsn = pinBlockKsn;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDownGradeType() {
        return downGradeType;
    }

    public void setDownGradeType(String downGradeType) {
        this.downGradeType = downGradeType;
    }

    public int getFirstDigitOfPan() {
        return firstDigitOfPan;
    }

    public void setFirstDigitOfPan(int firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    public FallbackReason getFallbackReason() {
        return fallbackReason;
    }

    public void setFallbackReason(FallbackReason fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    public DebitAccountType getDebitAccountType() {
        return debitAccountType;
    }

    public void setDebitAccountType(DebitAccountType debitAccountType) {
        this.debitAccountType = debitAccountType;
    }

    public SaleRequestType getSaleRequestType() {
        return saleRequestType;
    }

    public void setSaleRequestType(SaleRequestType saleRequestType) {
        this.saleRequestType = saleRequestType;
    }

    public TerminalCategory getTerminalCategory() {
        return terminalCategory;
    }

    public void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }

    public SignatureCollection getSignatureCollection() {
        return signatureCollection;
    }

    public void setSignatureCollection(SignatureCollection signatureCollection) {
        this.signatureCollection = signatureCollection;
    }

    public CoreEmvType getEmvType() {
        return emvType;
    }

    public void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    public CoreTransactionInputMethod getTransactionInputMethod() {
        return transactionInputMethod;
    }

    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod) {
        this.transactionInputMethod = transactionInputMethod;
    }

    public CoreSecureCard getCoreSecureCard() {
        return coreSecureCard;
    }

    public void setCoreSecureCard(CoreSecureCard coreSecureCard) {
        this.coreSecureCard = coreSecureCard;
    }

    public boolean isDelayedAuthEnabled() {
        return delayedAuthEnabled;
    }

    public void setDelayedAuthEnabled(boolean delayedAuthEnabled) {
        this.delayedAuthEnabled = delayedAuthEnabled;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public boolean isGiftCard() {
        return giftCard;
    }

    public void setGiftCard(boolean giftCard) {
        this.giftCard = giftCard;
    }

    /** @return milliseconds a plug-in waits for the card, 0 for no limit */
    public int getCardRequestTimeout() {
        return cardRequestTimeout;
    }

    public void setCardRequestTimeout(int cardRequestTimeout) {
        this.cardRequestTimeout = cardRequestTimeout;
    }

    /** @return true if the device shows the amount when it asks for the card */
    public Boolean getDisplayAmountAtStart() {
        return displayAmountAtStart;
    }

    public void setDisplayAmountAtStart(Boolean displayAmountAtStart) {
        this.displayAmountAtStart = displayAmountAtStart;
    }
}
