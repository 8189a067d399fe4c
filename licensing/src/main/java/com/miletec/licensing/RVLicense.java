/*
 * Reads a license from disk, keeping its second line as a pipe-separated record and its third as a
 * signature, then answers validity and expiry from that record. isValid needs five fields, the
 * product id in field 0, this machine's hardware serial in field 4, and an RSA signature check
 * over the record; getExpiration parses field 1 as yyyy-MM-dd.
 */
package com.miletec.licensing;

import com.github.sarxos.securetoken.Hardware;
import com.miletec.licensing.util.RsaVerify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RVLicense {
	String licenseString;
	String signature;
	String[] licenseParts;
	String rvProductId;
	public RVLicense(File pathOnDisk, String rvProductId) {
		try {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(new FileInputStream(pathOnDisk), "UTF8"));
			in.readLine(); // skip RV license key first line
			licenseString = in.readLine();
			signature     = in.readLine();
			// The limit of 5 keeps extra pipes in the last field, so "p|2030-01-01|n|t|a|b" gives
			// the serial "a|b".
			licenseParts  = licenseString.split("\\|", 5);
			this.rvProductId = rvProductId;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("RV_LICENSE file corrupted.  Please delete the file at "
					+ pathOnDisk.toString()
					+ ",and if this fails e-mail support@vendor.example.");
		}
	}

	public boolean isValid() {

		if (licenseParts == null || licenseParts.length != 5) {
			return false;
		}

		if (!rvProductId.equals(licenseParts[0])) {
			return false;
		}

		if (!Hardware.getSerialNumber().equals(licenseParts[4])) {
			return false;
		}

		try {
			return RsaVerify.verify(licenseString, signature);
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean isExpired() {
		// An unparseable date counts as expired; "2030-01-01" parses to that day's midnight in the
		// default time zone, so expiry starts then.
		return getExpiration() == null || getExpiration().before(new Date());
	}
	
	public Date getExpiration() {
		SimpleDateFormat sdfmt1 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return sdfmt1.parse(licenseParts[1]);
		} catch (ParseException e) {
			return null;
		}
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

}
