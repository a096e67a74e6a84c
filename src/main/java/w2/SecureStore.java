/*
 * Creates, persists and reloads raw symmetric keys by alias, Base64-encoded, in a private
 * preferences file. generateKey writes a key, hasKey tests for an alias, and loadKey rebuilds the
 * same key bytes on a later launch.
 */
package w2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Named secret keys kept in the app's private storage, so a later launch loads the same key.
 * The config argument may be null for CryptoConfig.DEFAULT.
 */
public final class SecureStore {
    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        this.prefs = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE);
    }

    public boolean hasKey(String alias) {
        return prefs.contains(alias);
    }

    public SecretKey generateKey(String alias, CryptoConfig config) {
        CryptoConfig c = config != null ? config : CryptoConfig.DEFAULT;
        try {
            KeyGenerator generator = KeyGenerator.getInstance(c.keyAlgorithm);
            generator.init(c.keySize);
            SecretKey key = generator.generateKey();
            // commit writes synchronously, so the key is stored before it is returned. An existing
            // alias is overwritten.
            prefs.edit().putString(alias, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public SecretKey loadKey(String alias, CryptoConfig config) {
        CryptoConfig c = config != null ? config : CryptoConfig.DEFAULT;
        // Precondition: the alias was stored by generateKey. Only the bytes are saved, so the
        // algorithm name must match the one used there.
        return new SecretKeySpec(Base64.decode(prefs.getString(alias, ""), Base64.NO_WRAP), c.keyAlgorithm);
    }
}
