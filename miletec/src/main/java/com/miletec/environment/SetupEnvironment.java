/*
 * Finds a license (installation directory first, then the other locations), prompts until it is
 * valid, and writes its message to a file when one is present.
 */
package com.miletec.environment;

import com.miletec.licensing.Licensing;
import com.miletec.licensing.RVLicense;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SetupEnvironment {
    public static void main(String[] args) throws IOException {
        // args[1] is the product id; args[0] is not read.
        Licensing licensingSystem = Licensing.fromLocations(args[1], Licensing.LicenseLocation.CLASSPATH_RESOURCE, Arrays.asList(Licensing.LicenseLocation.values()));
        if (licensingSystem == null) {
            System.exit(1);
            return;
        }
        RVLicense license = licensingSystem.promptForLicenseIfNeeded(Licensing.LicenseStatus::getDefaultErrorMessage);
        // Writes only when a message exists and an output path was given as the third argument.
        if (!"".equals(license.getLicenseMessage()) && args.length == 3) {
            try (FileOutputStream msgFile = new FileOutputStream(args[2])) {
                msgFile.write(license.getLicenseMessage().getBytes());
            }
        }
    }
}
