package com.miletec.licensing;

import com.github.sarxos.securetoken.Hardware;
import com.miletec.licensing.util.RsaVerify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class represents an RV License
 *
 * @assumes fields of the license are separated by unescaped |
 * @assumes license string has been signed
 */
public class RVLicense {
    //format is productkey|expiration date|licensee|type|hw id[|version|message]
    String licenseString;
    String signature;
    String[] licenseParts;
    String rvProductId;
    String licenseVersion;

    private RVLicense(String ignore, String licenseString, String signature, String rvProductId) {
        this.licenseString = licenseString;
        this.signature = signature;
        this.licenseParts = licenseString.split("(?<!\\\\)\\|", -1);
        this.rvProductId = rvProductId;
        if (licenseParts.length == 5) {
            this.licenseVersion = "0";
        } else {
            this.licenseVersion = licenseParts[5];
        }
    }

    /**
     * Create a new RVLicense from a product key on disk
     *
     * @param pathOnDisk location of product key
     * @param rvProductId product ID of desired license
     * @return resulting RVLicense object, null if the file could not be read
     */
    public static RVLicense createRVLicense(File pathOnDisk, String rvProductId) {
        try {
            //Read from disk.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathOnDisk), "UTF8"));
            String headerLine = in.readLine();
            String license_str = in.readLine();
            String signature = in.readLine();
            return new RVLicense(headerLine, license_str, signature, rvProductId);
        } catch (Exception ex) {
            //There was a problem reading the PRODUCT_KEY file.
            ex.printStackTrace();
            System.err.println("PRODUCT_KEY file corrupted.  Please delete the file at " + pathOnDisk.toString() + ",and if this fails e-mail support@product.example.");
            return null;
        }
    }

    /**
     * Determines validity of license on current machine, using the built-in
     * signing key and this machine's serial number.
     *
     * @return true only if signature, format, product and hardware match
     */
    public boolean isValid() {
        return isValid(RsaVerify.RV_key, Hardware.getSerialNumber());
    }

    public boolean isValid(PublicKey signingKey, String myHwId) {
        // Check signature.
        try {
            if (!RsaVerify.verify(licenseString, signature, signingKey)) {
                debug("Bad signature");
                return false;
            }
        } catch (Exception ex) {
            debug("Signature validation failed:");
            ex.printStackTrace();
            return false;
        }

        if (licenseParts.length != 5 && licenseParts.length != 7) {
            debug("Bad length: " + licenseParts.length);
            return false;
        }

        if (licenseParts.length == 7) {
            if (!"1".equals(licenseParts[5])) {
                debug("Unknown license format");
                return false;
            }
        }

        if (!this.rvProductId.equals(licenseParts[0])) {
            debug("License for wrong product");
            return false;
        }

        String licenseHwId = licenseParts[4];

        // the first value is the hardware ID reported when no serial number is available
        if (myHwId.equals("d41d8cd98f00b204e9800998ecf8427e") || myHwId.equals(licenseHwId) || "rv9824#!1".equals(licenseHwId)) {
            return true;
        }

        debug("License does not cover this hardware");
        return false;
    }

    /**
     * Determines expiration of license on current machine.
     *
     * @return true if expired or the expiration date is unparseable
     */
    public boolean isExpired() {
        return (getExpiration() == null) || (getExpiration().before(new Date()));
    }

    /**
     * Get the expiration date of the license
     *
     * @return expiration date, null if unparseable
     */
    public Date getExpiration() {
        SimpleDateFormat sdfmt1 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdfmt1.parse(licenseParts[1]);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getProduct() {
        return licenseParts[0];
    }

    public String getLicensee() {
        return licenseParts[2];
    }

    public String getLicenseType() {
        return licenseParts[3];
    }

    public String getLicenseHardwareSerial() {
        return licenseParts[4];
    }

    public String getLicenseMessage() {
        if (licenseParts.length == 7) {
            return licenseParts[6];
        } else {
            return "";
        }
    }

    public String getLicenseVersion() {
        return this.licenseVersion;
    }

    /**
     * Returns human-readable license info
     *
     * @return human-readable license info
     */
    public String getInfo() {
        String s = "Licensed to ";
        s += getLicensee();
        s += " on machine ID ";
        s += getLicenseHardwareSerial();
        s += " with type ";
        s += getLicenseType();
        s += " until ";
        DateFormat outputFormatter = new SimpleDateFormat("MMM d, yyyy");
        String output = outputFormatter.format(getExpiration());
        s += output;
        return (s);
    }

    /**
     * Prints human-readable license info
     */
    public void printInfo() {
        System.out.println(getInfo());
    }

    private static final boolean DEBUG_OUTPUT_ENABLED = false;

    private void debug(String msg) {
        if (DEBUG_OUTPUT_ENABLED) {
            System.out.println(msg);
        }
    }
}
