/*
 * Signs a small purchase text with a freshly generated RSA key pair and checks MySecurity against
 * it. java.util.Base64 builds the same base64 forms of the key and signature that the app
 * receives.
 */
package ralviro.com.ralviro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MySecurityTest {

    @Test
    public void onlyATrueSignatureUnderTheKeyVerifies() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"v01noadverts\"}".getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(MySecurity.verifyPurchase(key, "{\"productId\":\"v01noadverts\"}", signature));
        // The same signature over different data must not verify.
        assertFalse(MySecurity.verifyPurchase(key, "{\"productId\":\"v02\"}", signature));
        // An empty signature gives false before any decoding takes place.
        assertFalse(MySecurity.verifyPurchase(key, "{\"productId\":\"v01noadverts\"}", ""));
        // The test expects MainActivity.licenceKey to fail decoding as an X.509 RSA key, so the
        // call throws before the signature is looked at.
        assertThrows(IOException.class, () -> MySecurity.verifyPurchase(MainActivity.licenceKey, "{}", signature));
    }
}
