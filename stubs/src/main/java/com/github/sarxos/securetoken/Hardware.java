/*
 * Stand-in for the Hardware class of the secure-token library, which no registry here serves.
 * Only the member this project calls: this machine's id, read from the system.
 */
package com.github.sarxos.securetoken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Hardware {

    /**
     * @return this machine's id (systemd's or D-Bus's machine-id), or null where none can be read
     */
    public static String getSerialNumber() {
        for (String path : new String[] {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            try {
                String id = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            } catch (IOException e) {
                // try the next one
            }
        }
        return null;
    }
}
