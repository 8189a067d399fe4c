package com.miletec.licensing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Licenses signed with key pairs that the tests make themselves.
 */
public class TestLicenses {
    public static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String sign(String data, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** Writes a PRODUCT_KEY file: the header line, the license line, then its signature. */
    public static File write(File file, String license, PrivateKey key) throws Exception {
        Files.write(file.toPath(), ("RV License Key\n" + license + "\n" + sign(license, key) + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
