/*
 * Checks store signatures on the client. verifyPurchase decodes the key with generatePublicKey and
 * checks the signature with verify. Every expected failure becomes false plus a log line, so
 * callers only need to test the boolean.
 */
package mobi.renvafen.billing.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies purchase data signed by the store with the app's RSA key (SHA1withRSA, base64).
 */
public class Security {
    private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True when the signature of the signed data verifies with the base64 encoded public key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty argument returns false before any decoding, so a purchase with no
        // signature is never accepted.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            return verify(generatePublicKey(base64PublicKey), signature, signedData);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid key", e);
            return false;
        }
    }

    /**
     * Builds the public key from its base64 encoded X.509 form.
     *
     * @throws IllegalArgumentException if the key cannot be decoded
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Base64.DEFAULT accepts padded text with line breaks; text that is not base64 throws
            // IllegalArgumentException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA algorithm is a platform fault rather than bad input, so it is not
            // turned into false.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Invalid key specification", e);
        }
    }

    /**
     * True when the base64 signature is the signature of the signed data under the key.
     */
    public static boolean verify(PublicKey publicKey, String signature, String signedData) {
        try {
            // A malformed signature throws IllegalArgumentException here and is reported as false
            // by the first catch.
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The signature covers the exact UTF-8 bytes of the JSON, so any change to the text,
            // even reordered whitespace, fails verification.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(signatureBytes)) {
                return true;
            }
            Log.e(TAG, "Signature verification failed.");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Base64 decoding failed.");
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            Log.e(TAG, "Signature verification failed.", e);
        }
        return false;
    }
}
