package com.elvevo.core;

import java.util.ArrayList;
import java.util.List;

class TerminalConfiguration extends ProtectedMethod {
    public static class Applications extends WNObject {
        protected WNArray<Application> application;
        
        public String calcHash() {
            appendArrayToHash(this.application);                    
            
            return super.calcHash();
        }

        public WNArray<Application> getApplication() {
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

    public TerminalConfiguration() {
        super();
    }

    public TerminalConfiguration(String initString) {
        super(initString);
    }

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

}
