/*
 * Holds the terminal settings as separate mutable fields that are null until set; the list and map
 * setters keep the caller's object itself rather than a copy. The tax and tip lists are typed as
 * CoreSetting, so their entries may be CoreTax or CoreTip instances that a reader casts to reach
 * name, percentage or amount.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.Currency;

import java.util.ArrayList;
import java.util.Map;

/**
 * The terminal settings retrieved from the gateway: currency, taxes, tips, features, EMV configuration, merchant details.
 */
public class CoreSettings {

    private Currency currency;
    private ArrayList<CoreSetting> taxList;
    private ArrayList<CoreSetting> tipList;
    /**
     * Values are plain Object, so a reader must check the runtime type before casting; a missing
     * key gives null from get.
     */
    private Map<String, Object> features;
    private ArrayList<CoreApplication> applications;
    private ArrayList<CoreCaCertificate> caCertificates;
    /**
     * A separate list of the same type as caCertificates; nothing here removes a revoked
     * certificate from caCertificates, so both lists may hold it.
     */
    private ArrayList<CoreCaCertificate> revokedCaCertificates;
    private ArrayList<CoreEmvTag> emvTags;
    /**
     * Unlike the lists, CoreMerchantDetails has only final fields and getters, so changing the
     * details means setting a new object.
     */
    private CoreMerchantDetails merchantDetails;

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public ArrayList<CoreSetting> getTaxList() {
        return taxList;
    }

    public void setTaxList(ArrayList<CoreSetting> taxList) {
        this.taxList = taxList;
    }

    public ArrayList<CoreSetting> getTipList() {
        return tipList;
    }

    public void setTipList(ArrayList<CoreSetting> tipList) {
        this.tipList = tipList;
    }

    public Map<String, Object> getFeatures() {
        return features;
    }

    public void setFeatures(Map<String, Object> features) {
        this.features = features;
    }

    public ArrayList<CoreApplication> getApplications() {
        return applications;
    }

    public void setApplications(ArrayList<CoreApplication> applications) {
        this.applications = applications;
    }

    public ArrayList<CoreCaCertificate> getCaCertificates() {
        return caCertificates;
    }

    public void setCaCertificates(ArrayList<CoreCaCertificate> caCertificates) {
        this.caCertificates = caCertificates;
    }

    public ArrayList<CoreCaCertificate> getRevokedCaCertificates() {
        return revokedCaCertificates;
    }

    public void setRevokedCaCertificates(ArrayList<CoreCaCertificate> revokedCaCertificates) {
        this.revokedCaCertificates = revokedCaCertificates;
    }

    public ArrayList<CoreEmvTag> getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(ArrayList<CoreEmvTag> emvTags) {
        this.emvTags = emvTags;
    }

    public CoreMerchantDetails getMerchantDetails() {
        return merchantDetails;
    }

    public void setMerchantDetails(CoreMerchantDetails merchantDetails) {
        this.merchantDetails = merchantDetails;
    }
}
