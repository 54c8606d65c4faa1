/*
 * Adds contactless extra tags to track 2 data; calcHash appends them first and then leaves the
 * inherited fields to TrackData's calcHash.
 */
package com.elvevo.core.admin.rest;

/**
 * Track 2 data read from a contactless card.
 */
class TrackDataContactless extends TrackData {
    protected String additionalTags;

    @Override
    public String calcHash() {
        appendStringToHash(additionalTags);
        return super.calcHash();
    }

    public void setAdditionalTags(String additionalTags) {
        this.additionalTags = additionalTags;
    }
}
