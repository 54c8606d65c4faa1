/*
 * Builds a Nuvei Auth-Token from an app code and key, returns its parts as TokenDetails, and hands
 * the same values to AuthTokenRepository for storage. generateAuthToken hashes the key together
 * with the current Unix second, then packs the app code, that second and the hash into one Base64
 * string. It starts the save without waiting for it, so the caller gets the token whether or not
 * persistence succeeds.
 */
package com.elvevo.core.infrastructure.adapter.out.nuvei.auth;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.AuthTokenEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.AuthTokenRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class NuveiAuthService {

    private final AuthTokenRepository authTokenRepository;

    public TokenDetails generateAuthToken(String appCode, String appKey) {
        try {
            // The value is in seconds, not milliseconds: 1234567 ms becomes 1234. This one value
            // feeds the hash, the token and both records, so they always agree.
            long unixTimestamp = System.currentTimeMillis() / 1000;
            
            // uniq_token_string = appKey + timestamp
            String uniqTokenString = appKey + unixTimestamp;
            
            // uniq_token_hash = sha256(uniq_token_string)
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(uniqTokenString.getBytes(StandardCharsets.UTF_8));
            String uniqTokenHash = bytesToHex(hashBytes);

            // Auth-Token = base64(appCode;timestamp;uniq_token_hash)
            String tokenString = appCode + ";" + unixTimestamp + ";" + uniqTokenHash;
            // Decoding the token yields appCode;seconds;hash, where the hash is 64 lowercase hex
            // characters from the 32-byte SHA-256 digest.
            String authToken = Base64.getEncoder().encodeToString(tokenString.getBytes(StandardCharsets.UTF_8));

            String generationLogic = String.format(
                    "appCode=%s; timestamp=%d; sha256(appKey+%d)=%s",
                    appCode, unixTimestamp, unixTimestamp, uniqTokenHash);

            // This holds the literal text appKey+ plus the second, not the key itself, so the
            // returned and stored records carry the timestamp without the key value.
            String maskedTokenString = "appKey+" + unixTimestamp;

            TokenDetails details = TokenDetails.builder()
                    .token(authToken)
                    .appCode(appCode)
                    .timestamp(unixTimestamp)
                    .uniqTokenString(maskedTokenString)
                    .uniqTokenHash(uniqTokenHash)
                    .generationLogic(generationLogic)
                    .build();

            // Persist the token (async fire-and-forget)
            AuthTokenEntity entity = AuthTokenEntity.builder()
                    .token(authToken)
                    .appCode(appCode)
                    .timestamp(unixTimestamp)
                    .uniqTokenString(maskedTokenString)
                    .uniqTokenHash(uniqTokenHash)
                    .generationLogic(generationLogic)
                    .build();

            // subscribe starts the save and returns at once. A save failure is only logged and
            // never reaches the caller of generateAuthToken.
            authTokenRepository.save(entity)
                    .subscribe(
                            saved -> log.info("Auth-Token persisted id={} appCode={}", saved.getId(), appCode),
                            err -> log.error("Failed to persist auth-token: {}", err.getMessage())
                    );

            return details;

        } catch (NoSuchAlgorithmException e) {
            log.error("Error generating Auth-Token", e);
            throw new RuntimeException("Error generating Auth-Token", e);
        }
    }

    /**
     * Writes each byte as two lowercase hex characters: 0xff & b turns byte -1 into 255, giving
     * ff, and byte 10 gives a, which is padded to 0a.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1)
                hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
