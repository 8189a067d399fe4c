/*
 * Manages the RV_LICENSE file inside a base directory: it reports whether the file exists and
 * whether it holds a valid, unexpired license for the product. It also replaces the file with one
 * fetched using the account credentials and this machine's hardware serial. Each isLicensed call
 * rereads the file from disk.
 */
package com.miletec.licensing;

import com.github.sarxos.securetoken.Hardware;
import com.miletec.licensing.util.HTTPSConnect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class RVLicenseCache {
	private File basePath;
	private File   licensePath;
	private String rvProductId;
	
	public RVLicenseCache(File basePath, String rvProductId) {
		this.basePath          = basePath;
		this.licensePath       = new File(basePath, "RV_LICENSE");
		this.rvProductId       = rvProductId;
	}
	
	public boolean isLicenseCached() {
		return licensePath != null && licensePath.exists();
	}

	public boolean isLicensed() {
		RVLicense license = new RVLicense(licensePath, rvProductId);
		return license != null && license.isValid() && !license.isExpired();
	}
	
	
	public boolean fetchLatestLicense(String rvAccountEmail, String rvAccountPassword) {
		String serialNumber = Hardware.getSerialNumber();
		if (serialNumber == null) {
			throw new RuntimeException("No serial number found for your machine!");
		}

		String latestLicense = HTTPSConnect.getRVLicense(rvAccountEmail, rvAccountPassword, rvProductId, serialNumber);

		// Only a response with the "RV License Key" marker is written over the file; any other
		// response, or a file that cannot be opened, returns false.
		if (latestLicense != null && latestLicense.contains("RV License Key")) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(licensePath.getAbsolutePath(), "UTF-8");
				writer.print(latestLicense);
				writer.flush();
				writer.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	
}
