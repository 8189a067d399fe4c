/*
 * Checks SHA256withRSA signatures against a built-in public key or a caller-supplied one. The key
 * is parsed once at class load from Base64 X.509 text. The String overload turns the data into
 * bytes and Base64-decodes the signature, then delegates to the byte overload. parsePrivateKey
 * decodes PKCS#8 text the same way to give the matching private-key type.
 */
package com.miletec.licensing.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RsaVerify {

    public static final PublicKey RV_key;


    static {
        // A local is needed because a static final field must be assigned exactly once, which the
        // try and catch branches could not both do.
        PublicKey k;
        try {
            k = parsePublicKey(
                      ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + "");
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // The built-in key is blank in this source: RV_key stays null and every check against it fails
            k = null;
        }
        RV_key = k;
    }

    public static boolean verify(String data, String signature) throws GeneralSecurityException {
        return verify(data, signature, RV_key);
    }

    public static boolean verify(String data, String signature, PublicKey publicKey) throws GeneralSecurityException {
        // getBytes() uses the platform default charset, so non-ASCII data must be encoded the same
        // way the signer encoded it, or verification fails.
        byte[] byteData = data.getBytes();
        // The MIME decoder ignores line breaks, so signatures wrapped across several lines still
        // decode.
        byte[] byteSignature = Base64.getMimeDecoder().decode(signature);
        return verify(byteData, byteSignature, publicKey);
    }

    public static boolean verify(byte[] data, byte[] signature, PublicKey publicKey) throws GeneralSecurityException  {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(publicKey);
        sig.update(data);
        // Returns false for a mismatch, while a malformed signature can throw SignatureException
        // instead.
        return sig.verify(signature);
    }

    public static PublicKey parsePublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The MIME decoder skips line breaks, so a wrapped PEM body works once its BEGIN and END
        // header lines are removed.
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
                Base64.getMimeDecoder().decode(publicKey));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(pubKeySpec);
    }

    public static PrivateKey parsePrivateKey(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(privateKey));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(privateKeySpec);
    }

}
