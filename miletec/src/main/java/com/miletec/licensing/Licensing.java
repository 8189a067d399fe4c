package com.miletec.licensing;

import java.io.Console;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

/**
 * The licensing system.  Represents a portion of the file system and looks up licenses there.
 */
public class Licensing {
    public static final String LICENSE_URL = "https://product.example/signup";
    private static final String RV_DIRECTORY = "runtime-verification";

    private final RVLicenseCache licenseCache;

    /**
     * License location that was actually used to create this {@code Licensing}.
     */
    private final LicenseLocation actualLocation;

    /**
     * This is the preferred license location that was provided to {@link Licensing#fromLocations} when
     * creating this {@code Licensing}.  We need to store it because its failure to provide us with a license might
     * or might not be fatal.
     */
    private final LicenseLocation preferredLocation;

    /**
     * Describes possible statuses of a license.  A license is either VALID, or does not exist, or is
     * some kind of an invalid license.
     */
    public enum LicenseStatus {
        VALID("The license is valid."),
        NO_LICENSE("This product has no license on file.\nPlease sign up for a license at " + LICENSE_URL + "."),
        INVALID_OR_EXPIRED("Your license is invalid or expired.\nPlease renew it at " + LICENSE_URL + ".")
        ;

        private final String defaultErrorMessage;

        LicenseStatus(String defaultErrorMessage) {
            this.defaultErrorMessage = defaultErrorMessage;
        }

        public String getDefaultErrorMessage() {
            return defaultErrorMessage;
        }
    }

    /**
     * Possible locations that we look up the license at.
     */
    public enum LicenseLocation {
        GLOBAL_CONFIGURATION_DIRECTORY(Licensing::fromGlobalConfigurationDirectory, "global configuration directory"),
        USER_DIRECTORY(Licensing::fromUserConfigDirectory, "user configuration directory"),
        CLASSPATH_RESOURCE(Licensing::fromSelfResource, "installation directory")
        ;

        private final LicensingCreator licensingCreator;
        private final String locationName;

        LicenseLocation(LicensingCreator licensingCreator, String locationName) {
            this.licensingCreator = licensingCreator;
            this.locationName = locationName;
        }

        Optional<Licensing> createLicensing(String rvProductId, LicenseLocation preferredLocation) {
            return licensingCreator.create(rvProductId, this, preferredLocation);
        }

        public String getLocationName() {
            return locationName;
        }

        interface LicensingCreator {
            Optional<Licensing> create(String rvProductId, LicenseLocation actualLocation, LicenseLocation preferredLocation);
        }
    }

    /**
     * Returns a new {@code Licensing}, based on the list of all tried locations, defining up to the preferred and
     * alternative locations.
     *
     * @param rvProductId Identifier of the product, used both for verifying the license and locating licenses on disk.
     * @param preferredLocation Location for which we will prompt the user to download a license if none is found.
     * @param alternateLocations Locations that will be tried if preferredLocation is invalid.
     * @return an instance of {@code Licensing}
     */
    public static Licensing fromLocations(String rvProductId, LicenseLocation preferredLocation, Collection<LicenseLocation> alternateLocations) {
        Optional<Licensing> preferredLicensing = preferredLocation.createLicensing(rvProductId, preferredLocation);
        if (preferredLicensing.isPresent() && preferredLicensing.get().getLicenseStatus() == LicenseStatus.VALID) {
            return preferredLicensing.get();
        }

        for (LicenseLocation location : alternateLocations) {
            if (location == preferredLocation) {
                continue;
            }
            Optional<Licensing> licensing = location.createLicensing(rvProductId, preferredLocation);
            if (licensing.isPresent() && licensing.get().getLicenseStatus() == LicenseStatus.VALID) {
                return licensing.get();
            }
        }

        if (preferredLicensing.isPresent()) {
            return preferredLicensing.get();
        }

        System.err.println("Could not initialize the license.");
        System.exit(1);
        return null;
    }

    private static Optional<Licensing> fromGlobalConfigurationDirectory(String rvProductId, LicenseLocation actualLocation, LicenseLocation preferredLocation) {
        return fromDirectory(new File(new File("/etc", RV_DIRECTORY), rvProductId),
                             rvProductId, actualLocation, preferredLocation);
    }

    private static Optional<Licensing> fromUserConfigDirectory(String rvProductId, LicenseLocation actualLocation, LicenseLocation preferredLocation) {
        String configHome = System.getenv("XDG_CONFIG_HOME");
        File configDirectory;
        if (configHome != null) {
            configDirectory = new File(configHome);
        } else {
            configDirectory = new File(System.getProperty("user.home"), ".config");
        }
        return fromDirectory(new File(new File(configDirectory, RV_DIRECTORY), rvProductId),
                             rvProductId, actualLocation, preferredLocation);
    }

    /**
     * Create {@code Licensing} based on a classpath resource.
     *
     * @param resourceString Classpath resource name.
     * @param rvProductId Product identifier.
     * @param actualLocation Location where we are looking for a resource.
     * @param preferredLocation Location where we are expected to provide the resource.
     * @return A new instance of {@code Licensing} if the resource was successfully found, {@code Optional.empty()}
     * otherwise.
     */
    private static Optional<Licensing> fromResource(String resourceString, String rvProductId, LicenseLocation actualLocation, LicenseLocation preferredLocation) {
        Optional<File> basePath = basePathFromResource(resourceString);
        return basePath.flatMap(path -> fromDirectory(path, rvProductId, actualLocation, preferredLocation));
    }

    private static Optional<Licensing> fromSelfResource(String rvProductId, LicenseLocation actualLocation, LicenseLocation preferredLocation) {
        return fromResource(Licensing.class.getName().replace(".", "/") + ".class", rvProductId, actualLocation, preferredLocation);
    }

    /**
     * Create {@code Licensing} based on a directory on disk.
     *
     * @param licenseDirectory The licensing directory.
     * @param rvProductId Product identifier.
     * @param actualLocation Location where we are looking for a resource.
     * @param preferredLocation Location where we are expected to provide the resource.
     * @return A new instance of {@code Licensing} if the directory could was successfully found or created,
     * {@code Optional.empty()} otherwise.
     */
    private static Optional<Licensing> fromDirectory(File licenseDirectory, String rvProductId, LicenseLocation actualLocation, LicenseLocation preferredLocation) {
        if (!licenseDirectory.exists() && !licenseDirectory.mkdirs()) {
            if (actualLocation == preferredLocation) {
                System.err.println("Cannot find or create the license directory: '" + licenseDirectory.toString() + "'.");
            }
            return Optional.empty();
        }

        return Optional.of(new Licensing(licenseDirectory, rvProductId, actualLocation, preferredLocation));
    }

    /**
     * Initialize the Licensing object.
     *
     * @param basePath Path where licenses are stored.
     * @param rvProductId Product identifier.
     * @param actualLocation Location where we are looking for the license.
     * @param preferredLocation Location where we are expected to provide the license.
     */
    private Licensing(File basePath, String rvProductId, LicenseLocation actualLocation, LicenseLocation preferredLocation) {
        licenseCache = new RVLicenseCache(basePath, rvProductId);
        this.actualLocation = actualLocation;
        this.preferredLocation = preferredLocation;
    }

    public RVLicenseCache getLicenseCache() {
        return licenseCache;
    }

    /**
     * Prompt the user to supply a valid license, if the one provided by {@code LicenseLocation} is invalid.
     *
     * @param licenseStatusToErrorMessage Mapping from {@code LicenseStatus} to a user-legible message showed when asking the use for a new license.
     * @return a valid {@code RVLicense}
     */
    public RVLicense promptForLicenseIfNeeded(Function<LicenseStatus, String> licenseStatusToErrorMessage) {
        while (true) {
            LicenseStatus licenseStatus = getLicenseStatus();
            if (licenseStatus == LicenseStatus.VALID) {
                return licenseCache.getLicense();
            }

            if (preferredLocation != actualLocation) {
                System.err.println("Invalid license in the " + actualLocation.getLocationName() + ", cannot download one in the " + preferredLocation.getLocationName());
            }

            Console console = System.console();

            if (console == null) {
                System.err.println("System does not support console input. Exiting.");
                System.exit(1);
            }

            System.out.println(licenseStatusToErrorMessage.apply(licenseStatus));
            System.out.println("\nOnce you obtain a valid license, please login with your RV account:");
            System.out.print("Enter your e-mail: ");
            System.out.flush();
            String rvEmail = console.readLine().trim();

            System.out.print("Enter your RV password: ");
            System.out.flush();
            String rvPassword = new String(console.readPassword());

            licenseCache.fetchLatestLicense(rvEmail, rvPassword);
        }
    }

    public LicenseStatus getLicenseStatus() {
        if (!licenseCache.isLicenseCached()) {
            return LicenseStatus.NO_LICENSE;
        }

        if (!licenseCache.isLicensed()) {
            return LicenseStatus.INVALID_OR_EXPIRED;
        }

        return LicenseStatus.VALID;
    }

    /**
     * Determine a path on disk based on a resource name.  The resource must be on the classpath.
     *
     * @param resourceString Name of the resource.
     * @return a path on disk corresponding to the base of the classpath resource, if the resource was succesfully found
     *         on classpath.
     */
    private static Optional<File> basePathFromResource(String resourceString) {
        try {
            // this will be a URL of the jar file and resource file concatenated,
            // e.g. jar:file:/path/to/lib/java/library.jar!com/example/SomeClass.class
            URL resource = ClassLoader.getSystemClassLoader().getResource(resourceString);
            if (resource == null) {
                return Optional.empty();
            }
            String urlString = resource.toString();
            int endIndex = urlString.indexOf('!');
            if (endIndex == -1)
                endIndex = urlString.length();
            // this will chop off the part of the URL after the first !, leaving only
            // file:/path/to/lib/java/library.jar
            urlString = urlString.substring(urlString.indexOf("file:"), endIndex);
            // now construct a file pointing to the directory containing the jar
            URL url = new URL(urlString);
            return Optional.of(new File(url.toURI()).getParentFile());
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        return Optional.empty();
    }
}
