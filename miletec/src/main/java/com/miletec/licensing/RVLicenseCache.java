package com.miletec.licensing;

import com.github.sarxos.securetoken.Hardware;
import com.miletec.licensing.util.HTTPSConnect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * This class manages interaction between the RV licensing server and the file system
 */
public class RVLicenseCache {
    private File basePath;
    private File licensePath;
    private String rvProductId;

    /**
     * @param basePath     path to the directory where the PRODUCT_KEY file will live
     * @param rvProductId product id of the desired product
     */
    public RVLicenseCache(File basePath, String rvProductId) {
        this.basePath = basePath;
        this.licensePath = new File(basePath, "PRODUCT_KEY");
        this.rvProductId = rvProductId;
    }

    public boolean isLicenseCached() {
        return this.licensePath != null && this.licensePath.exists();
    }

    /**
     * Returns whether the cached license is valid for the current machine and not expired.
     *
     * @return true if a valid, unexpired license is cached
     */
    public boolean isLicensed() {
        RVLicense license = getLicense();
        return (license != null) && license.isValid() && !license.isExpired();
    }

    /**
     * Tries to return the RVLicense from the cache
     *
     * @return null if the license could not be read, RVLicense otherwise
     */
    public RVLicense getLicense() {
        return RVLicense.createRVLicense(this.licensePath, this.rvProductId);
    }

    /**
     * Attempt to get the latest license from an RV server and store it in the cache.
     *
     * @return true if a license was received and written, false otherwise
     */
    public boolean fetchLatestLicense(String rvAccountEmail, String rvAccountPassword) {
        System.out.println("Path: " + this.licensePath.getAbsolutePath() + ".");
        String serialNumber = Hardware.getSerialNumber();
        if (serialNumber == null) {
            throw new RuntimeException("No serial number found for your machine!");
        }
        String latestLicense = HTTPSConnect.getRVLicense(rvAccountEmail, rvAccountPassword, this.rvProductId, serialNumber);
        if (latestLicense == null || !latestLicense.contains("RV License Key")) {
            return false;
        } else {
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(this.licensePath.getAbsolutePath(), "UTF-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            writer.print(latestLicense);
            writer.flush();
            writer.close();
            return true;
        }
    }
}
