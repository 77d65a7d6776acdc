/*
 * Tests AmbCryptoRSA against a key pair stored in src/test/assets. setUp loads the private key
 * from a PKCS#8 PEM through the standard JCA classes, so the tests can decrypt and sign
 * independently of the code under test. The checks are that a certificate loaded by file path and
 * one loaded with the "assets/" prefix give equal keys, that encrypt output decrypts with PKCS#1
 * v1.5 padding, that verify accepts a NONEwithRSA signature and rejects it for other data, and
 * that a missing certificate yields null.
 */
package jp.ne.obbelor.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import jp.ne.obbelor.akki.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmbCryptoRSATest {

    /**
     * Resolved against the working directory of the test run.
     */
    private static final String ASSETS = "src/test/assets/";

    private ActivityController<AppActivity> controller;
    private PrivateKey privateKey;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        String pem = new String(Files.readAllBytes(Paths.get(ASSETS + "rsa_test.pk8.pem")), StandardCharsets.US_ASCII);
        // The regex strips the BEGIN and END armour lines; the MIME decoder skips the remaining
        // line breaks.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void publicKeyFromFileOrAssetsEncryptsAndVerifies() throws Exception {
        PublicKey fromFile = AmbCryptoRSA.loadPublicKey(Paths.get(ASSETS + "rsa_test.crt").toAbsolutePath().toString());
        // The "assets/" prefix makes loadPublicKey read the certificate from the app's assets
        // instead of the file system.
        PublicKey fromAssets = AmbCryptoRSA.loadPublicKey("assets/rsa_test.crt");
        assertEquals(fromFile, fromAssets);

        byte[] secret = "session-key-123".getBytes(StandardCharsets.UTF_8);
        // Decrypting with PKCS#1 v1.5 padding only succeeds if encrypt used that same padding.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        assertArrayEquals(secret, cipher.doFinal(AmbCryptoRSA.encrypt(fromFile, secret)));

        byte[] data = "receipt-42".getBytes(StandardCharsets.UTF_8);
        // NONEwithRSA signs the bytes without hashing them first, so verify must check signatures
        // over the unhashed data.
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        assertTrue(AmbCryptoRSA.verify(fromAssets, data, signature));
        // A one-character change in the data must make verification fail.
        assertFalse(AmbCryptoRSA.verify(fromAssets, "receipt-43".getBytes(StandardCharsets.UTF_8), signature));
    }

    @Test
    public void missingCertificateGivesNull() {
        // Both a missing file and a missing asset give null rather than throwing.
        assertNull(AmbCryptoRSA.loadPublicKey(ASSETS + "missing.crt"));
        assertNull(AmbCryptoRSA.loadPublicKey("assets/missing.crt"));
    }
}
