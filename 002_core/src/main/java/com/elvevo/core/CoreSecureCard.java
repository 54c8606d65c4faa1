/*
 * Gathers the fields of a secure card request or result: the references, the entry mode, how the
 * card was read through CoreTokenMethod, the customer's contact and location, the device, and
 * merchant-defined fields. Every field is mutable and null until set, and no setter validates or
 * copies its argument. CoreCustomField pairs cannot change once built, while the list that holds
 * them is stored by reference.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreCardEntryMode;

import java.util.List;

/**
 * A secure card: card data stored at the gateway under the merchant's reference, with its customer and device.
 */
public class CoreSecureCard {

    private String merchantReference;
    private String cardReference;
    /**
     * One String rather than a list, so any grouping of several terminals within it is left to
     * whoever builds or reads it.
     */
    private String permittedTerminals;
    private CoreCardEntryMode coreCardEntryMode;
    /**
     * Points to a CoreTokenMethod, whose four slots hold the EMV, track, keyed or OCR card data.
     */
    private CoreTokenMethod coreTokenMethod;
    private String email;
    private String mobileNumber;
    private String city;
    private String region;
    private String country;
    private String ipAddress;
    private String deviceType;
    private String serial;
    /**
     * The list may hold several fields with the same name; nothing here rejects duplicates, and
     * the order is whatever the given list holds.
     */
    private List<CoreCustomField> customFields;

    public String getMerchantReference() {
        return merchantReference;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public String getCardReference() {
        return cardReference;
    }

    public void setCardReference(String cardReference) {
        this.cardReference = cardReference;
    }

    public String getPermittedTerminals() {
        return permittedTerminals;
    }

    public void setPermittedTerminals(String permittedTerminals) {
        this.permittedTerminals = permittedTerminals;
    }

    public CoreCardEntryMode getCoreCardEntryMode() {
        return coreCardEntryMode;
    }

    public void setCoreCardEntryMode(CoreCardEntryMode coreCardEntryMode) {
        this.coreCardEntryMode = coreCardEntryMode;
    }

    public CoreTokenMethod getCoreTokenMethod() {
        return coreTokenMethod;
    }

    public void setCoreTokenMethod(CoreTokenMethod coreTokenMethod) {
        this.coreTokenMethod = coreTokenMethod;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public List<CoreCustomField> getCustomFields() {
        return customFields;
    }

    /**
     * Stores the caller's list itself, so entries added to that list afterwards also appear
     * through getCustomFields.
     */
    public void setCustomFields(List<CoreCustomField> customFields) {
        this.customFields = customFields;
    }

    /**
     * A merchant-defined field stored with the secure card.
     */
    public static class CoreCustomField {

        /**
         * Both fields are final and set only by the constructor, so a custom field cannot change
         * after creation; a null name or value is accepted.
         */
        private final String name;
        private final String value;

        public CoreCustomField(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
