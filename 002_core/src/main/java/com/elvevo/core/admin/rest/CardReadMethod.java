/*
 * Groups the ways a card can be read for a request (a keyed card, encrypted keyed entry or track 2
 * data) with plain accessors. calcHash appends all three in the order keyed card, encrypted keyed,
 * track 2, which differs from the declaration order, and then returns the parent's calcHash.
 */
package com.elvevo.core.admin.rest;

import java.io.Serializable;

class CardReadMethod extends WNObject implements Serializable {

    protected KeyedCard keyedCard;
    protected TrackData track2;
    protected KeyedEncrypted keyedEncrypted;

    @Override
    public String calcHash() {

        appendObjectToHash(keyedCard);
        appendObjectToHash(keyedEncrypted);
        appendObjectToHash(track2);

        return super.calcHash();
    }

    public KeyedCard getKeyedCard() {
        return keyedCard;
    }

    public void setKeyedCard(KeyedCard keyedCard) {
        this.keyedCard = keyedCard;
    }

    public TrackData getTrack2() {
        return track2;
    }

    public void setTrack2(TrackData track2) {
        this.track2 = track2;
    }

    public KeyedEncrypted getKeyedEncrypted() {
        return keyedEncrypted;
    }

    public void setKeyedEncrypted(KeyedEncrypted keyedEncrypted) {
        this.keyedEncrypted = keyedEncrypted;
    }
}
