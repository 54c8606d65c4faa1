package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.SaleRequestType;
import com.elvevo.core.common.enums.TransactionType;

/**
 * Starting and interfacing the process of a Standard Sale. Contains all necessary information about
 * the associated device and payment method.
 */
class Sale extends Transaction {

  /**
   * The address verification data.
   */
  @Optional
  protected Avs avs;

  /**
   * The currency rate.
   */
  @Optional
  protected CurrencyRate currencyRate;

  /**
   * The order ID provided by the merchant.
   */
  protected String orderId;

  /**
   * The payment method.
   */
  protected PaymentMethod paymentMethod;

  /**
   * The Taxes.
   */
  @Optional
  protected Taxes taxes;

  /**
   * The tip.
   */
  @Optional
  protected Tip tip;

  /**
   * The Device type.
   */
  @Optional
  protected String deviceType;

  /**
   * Flag requesting the Receipt data after an approved transaction. If true, then the result will
   * response contain data for building the receipt.
   */
  @Optional
  protected Boolean receiptDetailsRequired;

  /**
   * A type of transaction that denotes the client’s specific business model. One of:
   * phone_order - Phone order transaction;
   * payment_scheduled - Payment scheduled transaction, used by customers with a special payment
   * schedule;
   * subscription_related - subscription related transaction;
   * standard - defines a standard payment processed within one-off purchase;
   * unknown -  other type of transaction.
   * If this field is not specified the transaction is considered standard transaction.
   */
  @Optional
  protected TransactionType transactionType;

  /**
   * How the card was read: KEYED, SWIPED, ICC, CONTACTLESS_ICC or CONTACTLESS_MSR.
   */
  @Optional
  protected String cardEntryMode;

  @Optional
  protected SecureCard.CustomFields customFields;

  @Optional
  protected DebitAccountType debitAccountType;

  @Optional
  protected String downGradeType;

  /**
   * Merchant reference and permitted terminals of the secure card registered with the sale.
   */
  @Optional
  protected String merchantReference;

  @Optional
  protected String permittedTerminals;

  /**
   * The EBT request type of the sale.
   */
  @Optional
  protected SaleRequestType saleRequestType;

  /**
   * Constructs the object with no parameters.
   *
   */
  public Sale() {
    super();
  }

  /**
   * Constructs the object with string parameter.
   *
   * @param initString The string parameter to base the present one.
   */
  public Sale(String initString) {
    super(initString);
  }

  /**
   * Return object hash
   *
   * @return string - hash.
   */
  @Override
  public String calcHash() {
    appendObjectToHash(this.avs);
    appendObjectToHash(this.currencyRate);
    appendStringToHash(this.deviceType);
    appendStringToHash(this.orderId);
    appendObjectToHash(this.paymentMethod);
    appendObjectToHash(this.taxes);
    appendObjectToHash(this.tip);
    appendObjectToHash(this.transactionType);
    appendStringToHash(this.cardEntryMode);
    appendObjectToHash(this.customFields);
    appendObjectToHash(this.debitAccountType);
    appendStringToHash(this.downGradeType);
    appendStringToHash(this.merchantReference);
    appendStringToHash(this.permittedTerminals);
    appendObjectToHash(this.saleRequestType);
    return super.calcHash();
  }

  public String getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  /**
   * Gets the value of the avs property.
   *
   * @return Avs - possible object is {@link Avs } .
   */
  public Avs getAvs() {
    return this.avs;
  }

  /**
   * Sets the value of the avs property.
   *
   * @param value Avs value.
   */
  public void setAvs(Avs value) {
    this.avs = value;
  }

  /**
   * Gets the value of the currencyRate property.
   *
   * @return CurrencyRate - possible object is {@link CurrencyRate } .
   */
  public CurrencyRate getCurrencyRate() {
    return this.currencyRate;
  }

  /**
   * Sets the value of the currencyRate property.
   *
   * @param value CurrencyRate value.
   */
  public void setCurrencyRate(CurrencyRate value) {
    this.currencyRate = value;
  }

  /**
   * Gets the value of the orderId property.
   *
   * @return orderId - possible object is {@link String } .
   */
  public String getOrderId() {
    return this.orderId;
  }

  /**
   * Sets the value of the orderId property.
   *
   * @param value String value.
   */
  public void setOrderId(String value) {
    this.orderId = value;
  }

  /**
   * Gets the value of the receiptDetailsRequired property.
   *
   * @return receiptDetailsRequired - possible object is {@link Boolean } .
   */
  public Boolean getReceiptDetailsRequired() {
    return this.receiptDetailsRequired;
  }

  /**
   * Sets the value of the receiptDetailsRequired property.
   *
   * @param value Boolean value.
   */
  public void setReceiptDetailsRequired(Boolean value) {
    this.receiptDetailsRequired = value;
  }

  /**
   * Gets the value of the paymentMethod property.
   *
   * @return paymentMethod - possible object is {@link PaymentMethod } .
   */
  public PaymentMethod getPaymentMethod() {
    return this.paymentMethod;
  }

  /**
   * Sets the value of the paymentMethod property.
   *
   * @param value PaymentMethod object to set.
   */
  public void setPaymentMethod(PaymentMethod value) {
    this.paymentMethod = value;
  }

  /**
   * Gets the value of the taxes property.
   *
   * @return Taxes - possible object is {@link Taxes } .
   */
  public Taxes getTaxes() {
    return this.taxes;
  }

  /**
   * Sets the value of the taxes property.
   *
   * @param value Taxes object to set.
   */
  public void setTaxes(Taxes value) {
    this.taxes = value;
  }

  /**
   * Gets the value of the tip property.
   *
   * @return value - possible object is {@link Tip } .
   */
  public Tip getTip() {
    return this.tip;
  }

  /**
   * Sets the value of the tip property.
   *
   * @param value Tip object to set.
   */
  public void setTip(Tip value) {
    this.tip = value;
  }

  /**
   * A collection of taxes applied to the sale.
   */
  public static class Taxes extends WNObject {

    /**
     * Array of Tax.
     */
    protected WNArray<Tax> tax;

    /**
     * Constructs the object.
     *
     */
    public Taxes() {
      super();
    }

    /**
     * Constructs the object.
     *
     * @param initString String to initiate the object.
     */
    public Taxes(String initString) {
      super(initString);
    }

    /**
     * Return object hash
     *
     * @return string - hash.
     */
    @Override
    public String calcHash() {
      appendArrayToHash(this.tax);
      return super.calcHash();
    }

    /**
     * Add new Tax.
     *
     * @param tax New Tax parameter.
     */
    public void addTax(Tax tax) {
      if (this.tax == null) {
        this.tax = new WNArray<Tax>();
      }

      this.tax.add(tax);
    }

    /**
     * Gets the value of the tax property.
     *
     * @return tax - possible object is {@link Tax } .
     */
    public WNArray<Tax> getTax() {
      if (this.tax == null) {
        this.tax = new WNArray<Tax>();
      }

      return this.tax;
    }
  }

  public TransactionType getTransactionType() {
    return transactionType;
  }

  public void setTransactionType(TransactionType transactionType) {
    this.transactionType = transactionType;
  }

  public void setCardEntryMode(String value) {
    this.cardEntryMode = value;
  }

  public void setCustomFields(SecureCard.CustomFields value) {
    this.customFields = value;
  }

  public void setDebitAccountType(DebitAccountType value) {
    this.debitAccountType = value;
  }

  public void setDownGradeType(String value) {
    this.downGradeType = value;
  }

  public void setMerchantReference(String value) {
    this.merchantReference = value;
  }

  public void setPermittedTerminals(String value) {
    this.permittedTerminals = value;
  }

  public void setSaleRequestType(SaleRequestType value) {
    this.saleRequestType = value;
  }
}
