/*
 * Models a terminal configuration message made of optional groups (applications, CA certificates,
 * revoked CA certificates, currencies, EMV tags, taxes, tips and merchant details) plus ten
 * Boolean feature flags. Each list group is a WNObject. Its calcHash appends its elements and then
 * returns super.calcHash(). Its getter creates an empty list on first access, so callers can fill
 * it in place. The outer calcHash appends none of its own fields before delegating. getFeatures
 * copies the flags into a fresh map keyed by field name.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class TerminalConfiguration extends ProtectedMethod {
    /**
     * Wraps the application list so it can be hashed as one object. The same wrapper pattern
     * repeats for CA certificates, EMV tags, taxes and tips.
     */
    public static class Applications extends WNObject {
        protected WNArray<Application> application;
        
        /**
         * The list is appended before super.calcHash() runs. The field is read directly rather
         * than through getApplication, so a list that was never created is passed along as null.
         */
        public String calcHash() {
            appendArrayToHash(this.application);                    
            
            return super.calcHash();
        }

        public WNArray<Application> getApplication() {
            // Lazy creation: the first call stores a new empty WNArray, so later calls return that
            // same instance and entries added through it stay in this object.
            if (application == null) {
                application = new WNArray<Application>();
            }
            return application;
        }
    }

    public static class CaCertificates extends WNObject {
        protected WNArray<CaCertificate> caCertificate;

        public String calcHash() {
            appendArrayToHash(this.caCertificate);                    
            
            return super.calcHash();
        }

        public WNArray<CaCertificate> getCaCertificate() {
            if (caCertificate == null) {
                caCertificate = new WNArray<CaCertificate>();
            }
            return caCertificate;
        }
    }

    public static class Currencies extends WNObject {
        protected List<Currency> currency;
        
        public String calcHash() {
            // Iterates the field directly, not through getCurrency, so the list must be set or
            // created first; a null list throws NullPointerException here. Each Currency is
            // appended separately in list order.
            for (Currency c : this.currency) {
                appendObjectToHash(c);
            }
            
            return super.calcHash();
        }

        public List<Currency> getCurrency() {
            if (currency == null) {
                currency = new ArrayList<Currency>();
            }
            return currency;
        }
    }

    public static class EmvTags extends WNObject {
        protected WNArray<EmvTag> emvTag;

        public String calcHash() {
            appendArrayToHash(this.emvTag);                    
            
            return super.calcHash();
        }

        public WNArray<EmvTag> getEmvTag() {
            if (emvTag == null) {
                emvTag = new WNArray<EmvTag>();
            }
            return emvTag;
        }
    }

    public static class TerminalTaxes extends WNObject {
        @Optional
        protected WNArray<TerminalTax> terminalTax;
        
        public String calcHash() {
            appendArrayToHash(this.terminalTax);                    
            
            return super.calcHash();
        }

        public WNArray<TerminalTax> getTerminalTax() {
            if (terminalTax == null) {
                terminalTax = new WNArray<TerminalTax>();
            }
            return terminalTax;
        }
    }

    public static class TerminalTips extends WNObject {
        @Optional
        protected WNArray<TerminalTip> terminalTip;
        
        public String calcHash() {
            appendArrayToHash(this.terminalTip);                    
            
            return super.calcHash();
        }

        public WNArray<TerminalTip> getTerminalTip() {
            if (terminalTip == null) {
                terminalTip = new WNArray<TerminalTip>();
            }
            return terminalTip;
        }
    }

    /**
     * Adds no members, so revoked certificates have exactly the shape and hashing of
     * CaCertificates; the separate type only tells the two fields apart.
     */
    public static class RevokedCaCertificates extends CaCertificates {
    }

    /**
     * The merchant the terminal belongs to.
     */
    public static class MerchantDetails {
        /**
         * MerchantDetails does not extend WNObject and has neither setters nor calcHash. These
         * seven strings stay null unless written by field access from this package or a subclass.
         */
        protected String name, city, country, phone, address1, address2, address3;

        public String getName() {
            return name;
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        public String getPhone() {
            return phone;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getAddress3() {
            return address3;
        }
    }
    
    @Optional
    protected Applications applications;
    @Optional
    protected CaCertificates caCertificates;
    @Optional
    protected Currencies currencies;
    @Optional
    protected EmvTags emvTags;
    @Optional
    protected TerminalTaxes terminalTaxes;
    @Optional
    protected TerminalTips terminalTips;
    @Optional
    protected RevokedCaCertificates revokedCaCertificates;
    @Optional
    protected MerchantDetails merchantDetails;
    /**
     * Boxed Booleans, so an unset flag is null rather than false. Unboxing a getter result into a
     * boolean throws NullPointerException when the flag was never set.
     */
    @Optional
    protected Boolean allowMsrFallback, allowKeyed, allowTip, allowTax, allowUnreferenced, avsEnabled, avsCompulsory,
            allowCardholderSignatureBypass, enableCardHolderReceipt, enableAutomaticSettle;

    public TerminalConfiguration() {
        super();
    }

    public TerminalConfiguration(String initString) {
        super(initString);
    }

    /**
     * Delegates straight to the base class without appending any nested group, merchant detail or
     * flag.
     */
    public String calcHash() {
        return super.calcHash();
    }

    public Applications getApplications() {
        return applications;
    }

    public void setApplications(Applications value) {
        this.applications = value;
    }

    public CaCertificates getCaCertificates() {
        return caCertificates;
    }

    public void setCaCertificates(CaCertificates value) {
        this.caCertificates = value;
    }

    public Currencies getCurrencies() {
        return currencies;
    }

    public void setCurrencies(Currencies value) {
        this.currencies = value;
    }

    public EmvTags getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(EmvTags value) {
        this.emvTags = value;
    }

    public TerminalTaxes getTerminalTaxes() {
        return terminalTaxes;
    }

    public void setTerminalTaxes(TerminalTaxes value) {
        this.terminalTaxes = value;
    }

    public TerminalTips getTerminalTips() {
        return terminalTips;
    }

    public void setTerminalTips(TerminalTips value) {
        this.terminalTips = value;
    }

    /**
     * revokedCaCertificates has a getter but no setter, and the getter name is singular.
     */
    public RevokedCaCertificates getRevokedCaCertificate() {
        return revokedCaCertificates;
    }

    public MerchantDetails getMerchantDetails() {
        return merchantDetails;
    }

    /**
     * The feature flags of the terminal by name, as the plug-ins read them from CoreSettings.
     */
    public HashMap<String, Object> getFeatures() {
        // A new map is built on every call, so edits to it never reach the fields. All ten keys
        // are always present, with null values for unset flags. Example: if only allowTip was set
        // to true, the map holds allowTip=true and nine null entries.
        HashMap<String, Object> features = new HashMap<String, Object>();
        features.put("allowMsrFallback", allowMsrFallback);
        features.put("allowKeyed", allowKeyed);
        features.put("allowTip", allowTip);
        features.put("allowTax", allowTax);
        features.put("allowUnreferenced", allowUnreferenced);
        features.put("avsEnabled", avsEnabled);
        features.put("avsCompulsory", avsCompulsory);
        features.put("allowCardholderSignatureBypass", allowCardholderSignatureBypass);
        features.put("enableCardHolderReceipt", enableCardHolderReceipt);
        features.put("enableAutomaticSettle", enableAutomaticSettle);
        return features;
    }

    public Boolean isAllowMsrFallback() {
        return allowMsrFallback;
    }

    public void setAllowMsrFallback(Boolean value) {
        this.allowMsrFallback = value;
    }

    public Boolean isAllowKeyed() {
        return allowKeyed;
    }

    public void setAllowKeyed(Boolean value) {
        this.allowKeyed = value;
    }

    public Boolean isAllowTip() {
        return allowTip;
    }

    public void setAllowTip(Boolean value) {
        this.allowTip = value;
    }

    public Boolean isAllowTax() {
        return allowTax;
    }

    public void setAllowTax(Boolean value) {
        this.allowTax = value;
    }

    public Boolean isAllowUnreferenced() {
        return allowUnreferenced;
    }

    public void setAllowUnreferenced(Boolean value) {
        this.allowUnreferenced = value;
    }

    /**
     * Returns avsEnabled. The getter name ends in Enable, while the setter and the getFeatures key
     * use avsEnabled.
     */
    public Boolean isAvsEnable() {
        return avsEnabled;
    }

    public void setAvsEnabled(Boolean value) {
        this.avsEnabled = value;
    }

    public Boolean isAvsCompulsory() {
        return avsCompulsory;
    }

    public void setAvsCompulsory(Boolean value) {
        this.avsCompulsory = value;
    }

    public Boolean isAllowCardholderSignatureBypass() {
        return allowCardholderSignatureBypass;
    }

    public void setAllowCardholderSignatureBypass(Boolean value) {
        this.allowCardholderSignatureBypass = value;
    }

    /**
     * These two flag getters use the get prefix instead of is, unlike the other flags.
     */
    public Boolean getEnableCardHolderReceipt() {
        return enableCardHolderReceipt;
    }

    public void setEnableCardHolderReceipt(Boolean value) {
        this.enableCardHolderReceipt = value;
    }

    public Boolean getEnableAutomaticSettle() {
        return enableAutomaticSettle;
    }

    public void setEnableAutomaticSettle(Boolean value) {
        this.enableAutomaticSettle = value;
    }

}
