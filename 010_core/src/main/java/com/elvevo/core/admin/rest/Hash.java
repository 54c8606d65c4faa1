package com.elvevo.core.admin.rest;

class Hash extends WNObject {

  protected MessageDigestAlgorithm messageDigestAlgorithm;
  protected String digest;

  @Override
  public String calcHash() {
    appendObjectToHash(messageDigestAlgorithm);
    appendStringToHash(digest);

    return super.calcHash();
  }

  /**
   * Gets the value of the messageDigestAlgorithm property.
   *
   * @return possible object is {@link MessageDigestAlgorithm }
   *
   */
  public MessageDigestAlgorithm getMessageDigestAlgorithm() {
    return messageDigestAlgorithm;
  }

  /**
   * Sets the value of the messageDigestAlgorithm property.
   *
   */
  public void setMessageDigestAlgorithm(MessageDigestAlgorithm value) {
    this.messageDigestAlgorithm = value;
  }

  /**
   * Gets the value of the digest property.
   *
   * @return string of digest.
   */
  public String getDigest() {
    return digest;
  }

  /**
   * Sets the value of the digest property.
   *
   */
  public void setDigest(String value) {
    this.digest = value;
  }

}
