package com.elvevo.core;

import java.util.Base64;

/**
 * The cardholder's signature of a sale, collected by the merchant application.
 */
public class CoreSignature {

    private byte[] image;
    private String signature;

    /**
     * @param image the signature as an image, for example PNG bytes
     */
    public void setSignatureImage(byte[] image) {
        this.image = image;
    }

    /**
     * @return true once a signature image is set
     */
    public boolean isReady() {
        return image != null && image.length > 0;
    }

    /**
     * Turns the signature image into the Base64 text sent to the gateway.
     */
    public void signatureText() {
        if (image != null) {
            signature = Base64.getEncoder().encodeToString(image);
        }
    }

    /**
     * @return the signature text made by {@link #signatureText()}
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Drops the signature image once its text has been sent.
     */
    public void clearSignature() {
        image = null;
    }
}
