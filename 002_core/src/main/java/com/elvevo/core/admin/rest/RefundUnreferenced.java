/*
 * Describes a refund whose type the constructor fixes as RefundType.UNREFERENCED. Its fields carry
 * card data in several alternative forms, plus a card reference and an order id, all with plain
 * accessors. calcHash appends all eight declared fields, routing objects and strings through their
 * separate helpers, before returning the parent RefundBaseMethod's calcHash.
 */
package com.elvevo.core.admin.rest;

class RefundUnreferenced extends RefundBaseMethod {

    protected CardDetails cardDetails;
    protected TrackData track2;
    protected String cardRef;
    protected String orderId;
    protected EmvTlv emvTlv;
    protected KeyedAsTrackData keyedAsTrack2;
    protected Voucher voucher;
    protected KeyedEncrypted keyedEncrypted;

    public RefundUnreferenced() {
        super();
        // The type is set after super() returns, so it replaces any value the parent constructor
        // leaves, and every new instance starts as UNREFERENCED.
        setRefundType(RefundType.UNREFERENCED);
    }

    @Override
    public String calcHash() {

        // cardRef and orderId are Strings and go through appendStringToHash, while the other six
        // fields are objects and use appendObjectToHash.
        appendObjectToHash(cardDetails);
        appendStringToHash(cardRef);
        appendObjectToHash(keyedAsTrack2);
        appendObjectToHash(keyedEncrypted);
        appendObjectToHash(emvTlv);
        appendObjectToHash(track2);
        appendObjectToHash(voucher);
        appendStringToHash(orderId);

        return super.calcHash();

    }

    public CardDetails getCardDetails() {
        return cardDetails;
    }

    public void setCardDetails(CardDetails cardDetails) {
        this.cardDetails = cardDetails;
    }

    public String getCardRef() {
        return cardRef;
    }

    public void setCardRef(String cardRef) {
        this.cardRef = cardRef;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public TrackData getTrack2() {
        return track2;
    }

    public void setTrack2(TrackData track2) {
        this.track2 = track2;
    }

    public EmvTlv getEmvTlv() {
        return emvTlv;
    }

    public void setEmvTlv(EmvTlv emvTlv) {
        this.emvTlv = emvTlv;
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

    public KeyedEncrypted getKeyedEncrypted() {
        return keyedEncrypted;
    }

    public void setKeyedEncrypted(KeyedEncrypted keyedEncrypted) {
        this.keyedEncrypted = keyedEncrypted;
    }

}
