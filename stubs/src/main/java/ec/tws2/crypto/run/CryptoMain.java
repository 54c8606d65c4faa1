// Stand-in for the outside crypto library ec.tws2 CryptoMain (ec.tws2.crypto.run.CryptoMain),
// which is not available. Real encryption: AES-256-GCM, output Base64(IV || ciphertext),
// key = SHA-256 of the secret passed to the constructor.
package ec.tws2.crypto.run;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoMain {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public CryptoMain(String secret) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(hash, "AES");
    }

    /** Encrypts text; returns Base64(IV || ciphertext+tag). */
    public String encriptar(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    /** Decrypts text made by {@link #encriptar}; throws on anything else. */
    public String decrypt(String encoded) throws Exception {
        byte[] data = Base64.getDecoder().decode(encoded);
        if (data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalArgumentException("Not a ciphertext");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
