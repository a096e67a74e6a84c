/*
 * Bundles the cipher settings into one immutable value. The private constructor makes DEFAULT the
 * only instance, and the package-private fields are readable only within w2.
 */
package w2;

/**
 * Algorithms and sizes used by CryptoHelper and SecureStore.
 */
public final class CryptoConfig {
    public static final CryptoConfig DEFAULT = new CryptoConfig("AES", 256, "AES/GCM/NoPadding", 12, 128);

    final String keyAlgorithm;
    final int keySize;
    final String transformation;
    final int ivLength;
    final int tagLength;

    private CryptoConfig(String keyAlgorithm, int keySize, String transformation, int ivLength, int tagLength) {
        this.keyAlgorithm = keyAlgorithm;
        this.keySize = keySize;
        this.transformation = transformation;
        this.ivLength = ivLength;
        this.tagLength = tagLength;
    }
}
