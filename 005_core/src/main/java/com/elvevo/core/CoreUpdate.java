package com.elvevo.core;

/**
 * CoreUpdate class holds the following information, unique ref, email address and mobile number
 */
public class CoreUpdate {

    private String uniqueRef;
    private String email;
    private String mobile;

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
}
