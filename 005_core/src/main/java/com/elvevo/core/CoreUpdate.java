package com.elvevo.core;

/**
 * CoreUpdate class holds the following information, unique ref, email address and mobile number
 */
public class CoreUpdate {

    /**
     * Only uniqueRef is set by the one-argument constructor, so email and mobile stay null for an
     * amount-only update.
     */
    private String uniqueRef;
    private String email;
    private String mobile;
    /**
     * Signature and tip are never set by a constructor; they stay null until their setters are
     * called.
     */
    private CoreSignature signature;
    private CoreTip tip;

    /**
     * CoreUpdate constructor for an update without customer details, e.g. an amount adjustment
     * @param uniqueRef unique reference to the transaction
     */
    public CoreUpdate(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    /**
     * CoreUpdate constructor
     * @param uniqueRef unique reference to the transaction
     * @param email Email address of the purchaser
     * @param mobile Mobile number of the purchaser
     */
    public CoreUpdate(String uniqueRef, String email, String mobile) {
        this.uniqueRef = uniqueRef;
        this.email = email;
        this.mobile = mobile;
    }

    /**
     * Retrieve the email address related to the transaction
     * @return the email related to the purchase
     */
    public String getEmail() {
        return email;
    }

    /**
     * Retrieve the unique reference to the transaction
     * @return the unique ref of the transaction
     */
    public String getUniqueRef() {
        return uniqueRef;
    }

    /**
     * Retrieve the mobile number related to the purchaser
     * @return mobile number linked to the purchaser
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * Retrieve the cardholder signature to send with the update
     * @return the signature, or null
     */
    public CoreSignature getSignature() {
        return signature;
    }

    /**
     * Stores the given reference as is; passing null clears a signature set earlier.
     */
    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    /**
     * Retrieve the tip (or amount adjustment) to apply to the transaction
     * @return the tip, or null
     */
    public CoreTip getTip() {
        return tip;
    }

    /**
     * Stores the given reference as is; passing null removes the tip or adjustment from the
     * update.
     */
    public void setTip(CoreTip tip) {
        this.tip = tip;
    }
}
