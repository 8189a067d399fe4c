/*
 * Checks RsaVerify's key parsing and signature check with a fresh key pair, and that the form
 * without a key argument fails.
 */
package com.miletec.licensing.util;

import com.miletec.licensing.TestLicenses;
import org.junit.Test;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Base64;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RsaVerifyTest {
    @Test
    public void verifiesWithAGivenKeyAndNoBuiltInOne() throws Exception {
        KeyPair keys = TestLicenses.newKeys();
        // Both keys go through Base64 of their encoded forms, X.509 for the public key and PKCS#8
        // for the private one, to exercise both parsers.
        PublicKey publicKey = RsaVerify.parsePublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        String signature = TestLicenses.sign("data", RsaVerify.parsePrivateKey(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())));

        assertTrue(RsaVerify.verify("data", signature, publicKey));
        // One changed letter in the data makes the same signature fail.
        assertFalse(RsaVerify.verify("date", signature, publicKey));
        // the built-in key is blank in this source, so nothing verifies against it
        assertNull(RsaVerify.RV_key);
        // The two-argument form uses the built-in key and throws instead of returning false.
        assertThrows(InvalidKeyException.class, () -> RsaVerify.verify("data", signature));
    }
}
