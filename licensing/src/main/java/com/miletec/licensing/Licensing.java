package com.miletec.licensing;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

/**
 * The Licensing class deals with path resolution of the RV_LICENSE
 * and resulting license library from within the given class and
 * running the authentication.
 *
 */
public class Licensing {

	private File basePath;
	private RVLicenseCache licenseCache;

	public Licensing(File basePath, String rvProductId) {
		this.basePath = basePath;
		this.licenseCache = new RVLicenseCache(basePath, rvProductId);
	}

	/**
	 * Resolves the base directory from where a resource is loaded. For
	 * "jar:file:/opt/x/app.jar!/a/B.class" the cut gives "file:/opt/x/app.jar" and the base becomes
	 * /opt/x.
	 */
	public Licensing(String resourceString, String rvProductId) {
		try {
			String urlString 
			= ClassLoader.getSystemClassLoader().getResource(resourceString).toString();

			// cut the jar entry part ("!...") so the path points at the containing file
			urlString = urlString.substring(urlString.indexOf("file:"), urlString.indexOf('!') != -1 ? urlString.indexOf('!') : urlString.length());
			URL url = new URL(urlString);

			basePath = new File(url.toURI());
			basePath = basePath.getParentFile();
			this.licenseCache = new RVLicenseCache(basePath, rvProductId);
		} catch (Exception e) {
			// Any failure, including a missing resource, ends the process with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

	public RVLicenseCache getLicenseCache() {
		return licenseCache;
	}

	/**
	 * 
	 * @param rvProductId name of the product, e.g. fastlta
	 */
	public Licensing(String rvProductId) {
		// This path is looked up as a resource only to locate the base directory.
		this("com/miletec/licensing/Licensing.class",rvProductId);
	}


	public void promptForLicense() {
		Scanner inputReader = new Scanner(System.in);
		if (inputReader == null) {
			System.err.println("System does not support Java Scanner API.  Exiting.");
			System.exit(1);
		}
		
		// Leaves only once the cached license validates; a failed login just prompts again.
		while (true) {
			if (!licenseCache.isLicenseCached()) {
				System.out.println("This product has no license on file.");
			} else {
				if (licenseCache.isLicensed()) {
					return;
				}
				System.out.println("Your license is invalid or expired.  Please renew it at https://vendor.example/licensing.");
			}
			System.out.println("\nOnce you obtain a valid license, please login with your RV account:");
	        System.out.print("Enter your e-mail: ");
	        System.out.flush();
	        String rvEmail = inputReader.nextLine();
	        System.out.print("Enter your RV password: ");
	        System.out.flush();
	        String rvPassword = inputReader.nextLine();

			// The result is ignored; the next pass re-reads the file from disk.
			licenseCache.fetchLatestLicense(rvEmail, rvPassword);
		}


	}
}
