/*
 * Holds the possible sources of card or payment data for a transaction: keyed card, track 2,
 * contactless track 2, EMV, EMV TLV, Android wallet, keyed-as-track-2, encrypted keyed entry and
 * voucher, each with a getter and setter. Nothing in the class requires exactly one of them to be
 * set. calcHash appends all nine fields and then returns the parent's calcHash.
 */
package com.elvevo.core.admin.rest;

import java.io.Serializable;

class PaymentMethod extends WNObject implements Serializable {
    protected KeyedCard keyedCard;                              // Card details entered as data
    protected TrackData track2;
    protected TrackDataContactless track2Contactless;           // contactless Track 2 data
    protected Emv emv;
    protected EmvTlv emvTlv;
    /**
     * The field is typed AndroidWallet but named androidPay, and its accessors follow the field
     * name rather than the type.
     */
    protected AndroidWallet androidPay;
    protected KeyedAsTrackData keyedAsTrack2;
    protected KeyedEncrypted keyedEncrypted;
    protected Voucher voucher;

    @Override
    public String calcHash() {
        // The append order starts with the two EMV fields and ends with voucher, unlike the
        // declaration order. A new field only reaches the parent's calcHash if it is also appended
        // here.
        appendObjectToHash(emv);
        appendObjectToHash(emvTlv);
        appendObjectToHash(keyedCard);
        appendObjectToHash(keyedAsTrack2);
        appendObjectToHash(keyedEncrypted);
        appendObjectToHash(track2);
        appendObjectToHash(track2Contactless);
        appendObjectToHash(androidPay);
        appendObjectToHash(voucher);
        return super.calcHash();
    }

    public KeyedCard getKeyedCard() {
        return keyedCard;
    }

    public void setKeyedCard(KeyedCard keyedCard) {
        this.keyedCard = keyedCard;
    }

    public KeyedEncrypted getKeyedEncrypted() {
        return keyedEncrypted;
    }

    public void setKeyedEncrypted(KeyedEncrypted keyedEncrypted) {
        this.keyedEncrypted = keyedEncrypted;
    }

    public TrackData getTrack2() {
        return track2;
    }

    public void setTrack2(TrackData track2) {
        this.track2 = track2;
    }

    public Emv getEmv() {
        return emv;
    }

    public void setEmv(Emv emv) {
        this.emv = emv;
    }

    public EmvTlv getEmvTlv() {
        return emvTlv;
    }

    public void setEmvTlv(EmvTlv emvTlv) {
        this.emvTlv = emvTlv;
    }

    public AndroidWallet getAndroidPay() {
        return androidPay;
    }

    public void setAndroidPay(AndroidWallet androidPay) {
        this.androidPay = androidPay;
    }

    public TrackDataContactless getTrack2Contactless() {
        return track2Contactless;
    }

    public void setTrack2Contactless(TrackDataContactless track2Contactless) {
        this.track2Contactless = track2Contactless;
    }

    public KeyedAsTrackData getKeyedAsTrack2() {
        return keyedAsTrack2;
    }

    public void setKeyedAsTrack2(KeyedAsTrackData keyedAsTrack2) {
        this.keyedAsTrack2 = keyedAsTrack2;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

}
