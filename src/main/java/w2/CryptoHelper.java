/*
 * Seals text with the configured authenticated cipher. encrypt draws a new IV, puts it in front of
 * the ciphertext and tag, and Base64-encodes the result; decrypt splits the same layout apart.
 * Both sides must use the same CryptoConfig and key.
 */
package w2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Authenticated encryption of short texts: Base64 of a random IV followed by the ciphertext.
 */
public final class CryptoHelper {
    private final CryptoConfig config;

    public CryptoHelper(CryptoConfig config) {
        this.config = config;
    }

    public String encrypt(String text, SecretKey key) {
        try {
            byte[] iv = new byte[config.ivLength];
            // A fresh random IV is drawn on each call; with GCM, repeating an IV under one key
            // voids its guarantees.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(config.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(config.tagLength, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the ciphertext with the tag GCM appends. A 5-byte text
            // gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers need no try block; it means the cipher is unavailable
            // or the key does not fit it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the text, or null when the data is damaged or was sealed with another key.
     */
    public String decrypt(String data, SecretKey key) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(config.transformation);
            // The IV is read from the first ivLength bytes. Bad Base64, input shorter than the IV,
            // and a tag that fails to verify all land in the catch and yield null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(config.tagLength, in, 0, config.ivLength));
            byte[] text = cipher.doFinal(in, config.ivLength, in.length - config.ivLength);
            return new String(text, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
