/*
 * Verifies a purchase signature. The licence key is decoded from base64 into an RSA public key,
 * and the signed text's bytes are checked against the base64 signature with SHA1withRSA. A key
 * that cannot be read is the one case that throws; every other failure, including empty input,
 * ends in false.
 */
package ralviro.com.ralviro;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by the holder of the app's licence key.
 */
public class MySecurity {

    /**
     * True only when signature (base64) is a SHA1withRSA signature of signedData under the
     * base64 X.509 RSA public key. Throws IOException when the key cannot be decoded.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException
    {
        // This check runs before the key is decoded, so empty data or an empty signature gives
        // false even when the key itself could not be read.
        if( TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) )
            return false;

        PublicKey key;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            // A key that is not base64, or not an X.509 RSA key, surfaces as IOException, which
            // lets callers tell a broken key from a failed check.
            throw new IOException("Invalid key", e);
        }

        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes come from the platform's default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A signature that is not valid base64, or that does not match, lands here as false
            // rather than as an exception.
            return false;
        }
    }
}
