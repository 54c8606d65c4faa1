/*
 * Plain holder for one certificate authority key: rid, exponent and certificate. Each is kept as a
 * string exactly as set, with no format or length check.
 */
package com.elvevo.core;

/**
 * A certificate authority public key (CAPK) of the terminal settings.
 */
public class CoreCaCertificate {

    private String rid;
    private String exponent;
    private String certificate;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
