/*
 * Tests RVLicense on its own, passing the public key and hardware id in, so every check uses a key
 * pair the class makes once. License text is pipe-separated: product, expiry date, a name, a
 * fourth field and a hardware id, with an optional version and message after them. Each test signs
 * its text with TestLicenses and writes it to a new file in a folder shared by the class.
 */
package com.miletec.licensing;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.security.KeyPair;
import java.security.PrivateKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RVLicenseTest {
    /**
     * A class rule, so one folder serves every test and is removed after the last.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static KeyPair keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = TestLicenses.newKeys();
    }

    private static RVLicense license(String text, PrivateKey key) throws Exception {
        return RVLicense.createRVLicense(TestLicenses.write(folder.newFile(), text, key), "prod");
    }

    private static boolean valid(String text) throws Exception {
        // Checked against hardware id hw1, which matches the last field of the texts that use it.
        return license(text, keys.getPrivate()).isValid(keys.getPublic(), "hw1");
    }

    @Test
    public void acceptsSignedLicensesOfFiveOrSevenFields() throws Exception {
        RVLicense plain = license("prod|2099-01-01|Ann|full|hw1", keys.getPrivate());
        assertTrue(plain.isValid(keys.getPublic(), "hw1"));
        assertEquals("", plain.getLicenseMessage());
        // The backslash escapes the pipe, so the name field holds both names and the count stays
        // at five; six fields would be refused.
        assertTrue(valid("prod|2099-01-01|Ann\\|Bob|full|hw1"));
        RVLicense withMessage = license("prod|2099-01-01|Ann|full|hw1|1|Welcome", keys.getPrivate());
        assertTrue(withMessage.isValid(keys.getPublic(), "hw1"));
        assertEquals("Welcome", withMessage.getLicenseMessage());
    }

    @Test
    public void refusesOtherSignerFormatVersionOrProduct() throws Exception {
        assertFalse(license("prod|2099-01-01|Ann|full|hw1", TestLicenses.newKeys().getPrivate()).isValid(keys.getPublic(), "hw1"));
        // Six fields: a version with no message is refused.
        assertFalse(valid("prod|2099-01-01|Ann|full|hw1|1"));
        // Version 2 is refused, where version 1 with the same message was accepted above.
        assertFalse(valid("prod|2099-01-01|Ann|full|hw1|2|Welcome"));
        assertFalse(valid("other|2099-01-01|Ann|full|hw1"));
    }

    @Test
    public void hardwareIdMustMatchUnlessSpecial() throws Exception {
        RVLicense license = license("prod|2099-01-01|Ann|full|hw1", keys.getPrivate());
        assertFalse(license.isValid(keys.getPublic(), "hw2"));
        // the id reported when no serial number is available
        assertTrue(license.isValid(keys.getPublic(), "d41d8cd98f00b204e9800998ecf8427e"));
        // A license whose id field is this value passes on hw2 even though hw2 is not its id.
        assertTrue(license("prod|2099-01-01|Ann|full|rv9824#!1", keys.getPrivate()).isValid(keys.getPublic(), "hw2"));
    }

    @Test
    public void expiredWhenPastOrUnparseable() throws Exception {
        assertFalse(license("prod|2099-01-01|Ann|full|hw1", keys.getPrivate()).isExpired());
        assertTrue(license("prod|2000-01-01|Ann|full|hw1", keys.getPrivate()).isExpired());
        // A date that cannot be parsed counts as expired rather than as never expiring.
        assertTrue(license("prod|someday|Ann|full|hw1", keys.getPrivate()).isExpired());
    }
}
