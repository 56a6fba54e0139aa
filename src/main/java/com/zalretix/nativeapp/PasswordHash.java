/*
 * Stores passwords as "base64(salt):base64(key)". The key is derived with PBKDF2-HMAC-SHA256 using
 * 120,000 iterations, a 256-bit output and a random 16-byte salt. verify recomputes the key with
 * the stored salt.
 */
package com.zalretix.nativeapp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PasswordHash {
    static String hash(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + derive(password, salt);
    }

    private static String derive(String password, byte[] salt) {
        // hash and verify both call this method, so changing the iterations or key length makes
        // existing stored values fail to verify.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 120_000, 256);
        try {
            return Base64.getEncoder().encodeToString(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                            .generateSecret(spec).getEncoded());
        } catch (Exception ex) {
            throw new IllegalStateException("本地密码处理失败", ex);
        } finally {
            // Runs on success and on failure, clearing the spec's copy of the password.
            spec.clearPassword();
        }
    }

    static boolean verify(String password, String stored) {
        if (stored == null) return false;
        try {
            // A value with no colon makes parts[1] throw, which the catch turns into false.
            String[] parts = stored.split(":");
            byte[] salt = Base64.getDecoder().decode(parts[0]);
            // isEqual compares in time that does not depend on where the bytes first differ.
            return MessageDigest.isEqual(
                    derive(password, salt).getBytes(StandardCharsets.UTF_8),
                    parts[1].getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return false;
        }
    }
}
