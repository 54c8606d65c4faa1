package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

class ProtectedMethod extends WNObject {

  @Optional
  protected String dateTime;

  @Optional
  protected Hash hash;

  private transient String secret;

  /**
   * Constructs the object with empty string.
   */
  public ProtectedMethod() {
    super();
  }

  /**
   * Constructs the object from the given string.
   *
   * @param initString String value for initiating the object.
   */
  public ProtectedMethod(String initString) {
    super(initString);
  }

  /**
   * Digests the collected hash string together with the current time and the secret.
   */
  @Override
  public String calcHash() {
    if (this.hash == null || this.hash.messageDigestAlgorithm == null) {
      this.hash = new Hash();
      this.hash.messageDigestAlgorithm = MessageDigestAlgorithm.SHA_256;
    }
    StringBuilder sb = new StringBuilder();
    try {
      this.dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
      MessageDigest md = MessageDigest.getInstance(this.hash.getMessageDigestAlgorithm().value().replaceAll("_", "-"));
      this.hashString.insert(0, ":").append(":").append(this.dateTime).append(":").append(this.secret);
      md.update(this.hashString.toString().getBytes("UTF-8"));
      byte[] mdBytes = md.digest();
      for (byte b : mdBytes) {
        sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
      }
      this.hash.digest = sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return sb.toString();
  }

  /**
   * @return string - possible object is {@link String } .
   */
  public String getDateTime() {
    return this.dateTime;
  }

  public void setDateTime(String value) {
    this.dateTime = value;
  }

  /**
   * @return Hash - possible object is {@link Hash } .
   */
  public Hash getHash() {
    return hash;
  }

  public void setHash(Hash value) {
    this.hash = value;
  }

  /**
   * Returns the secret.
   *
   * @return String value of the secret.
   */
  public String getSecret() {
    return this.secret;
  }

  /**
   * Sets the secret.
   *
   * @param secret secret to set.
   */
  public void setSecret(String secret) {
    this.secret = secret;
  }

}
