/*
 * Tests Licensing and RVLicenseCache against real files and sockets. It checks the status read
 * from a product folder under XDG_CONFIG_HOME as its PRODUCT_KEY is missing, corrupt or signed by
 * a foreign key, and a fetch through an HTTPS proxy that refuses. The proxy is a one-shot server
 * thread on a loopback port the system picks. The program finds it through a proxy.properties file
 * written into the current working folder, which the test deletes afterwards.
 */
package com.miletec.licensing;

import com.github.sarxos.securetoken.Hardware;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static com.miletec.licensing.Licensing.LicenseStatus.INVALID_OR_EXPIRED;
import static com.miletec.licensing.Licensing.LicenseStatus.NO_LICENSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LicensingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void statusOfTheUsersLicenseFolder() throws Exception {
        // the build points XDG_CONFIG_HOME at a folder of its own
        File key = new File(System.getenv("XDG_CONFIG_HOME"), "runtime-verification/status-test/PRODUCT_KEY");
        // Deleted first so a file left by an earlier run cannot change the first status.
        key.delete();
        // The location to use and the list to search are both the user's folder, so no license
        // elsewhere can count.
        Licensing licensing = Licensing.fromLocations("status-test", Licensing.LicenseLocation.USER_DIRECTORY,
                Collections.singletonList(Licensing.LicenseLocation.USER_DIRECTORY));
        assertEquals(NO_LICENSE, licensing.getLicenseStatus());

        // A file without header and signature gives INVALID_OR_EXPIRED, not NO_LICENSE.
        Files.write(key.toPath(), "corrupt\n".getBytes());
        assertEquals(INVALID_OR_EXPIRED, licensing.getLicenseStatus());

        // well-formed for this product and machine, but only the built-in key may sign a license
        TestLicenses.write(key, "status-test|2099-01-01|Ann|full|" + Hardware.getSerialNumber(), TestLicenses.newKeys().getPrivate());
        assertEquals(INVALID_OR_EXPIRED, licensing.getLicenseStatus());
    }

    @Test
    public void refusedFetchThroughTheProxyWritesNoLicense() throws Exception {
        AtomicReference<String> request = new AtomicReference<>();
        // Port 0 lets the system choose a free port; a backlog of 1 is enough for the single
        // connection expected.
        try (ServerSocket refusal = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket client = refusal.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Only the request line is kept; the headers are read up to the blank line so
                    // the whole request is consumed before the reply.
                    String line = in.readLine();
                    request.set(line);
                    while (line != null && !line.isEmpty()) {
                        line = in.readLine();
                    }
                    // Content-Length 0 ends the reply at once, so the client gets the refusal
                    // without waiting for a body.
                    client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    // the assertions below tell
                }
            });
            server.start();
            // the program's own setting, read from the working folder
            File settings = new File("proxy.properties");
            Files.write(settings.toPath(), ("HTTPS_PROXY_HOST=127.0.0.1\nHTTPS_PROXY_PORT=" + refusal.getLocalPort() + "\n").getBytes());
            try {
                File folder = tmp.newFolder();
                // The refusal comes back as false rather than as an exception.
                assertFalse(new RVLicenseCache(folder, "fetch-test").fetchLatestLicense("ann@example.com", "secret"));
                // A refused fetch leaves the folder without a PRODUCT_KEY.
                assertFalse(new File(folder, "PRODUCT_KEY").exists());
            } finally {
                settings.delete();
            }
            // Waits at most five seconds, so a client that never connected cannot hang the test;
            // request then stays null and the last assertion fails.
            server.join(5000);
        }
        // The request line shows the client tunnelled to port 443 through the proxy instead of
        // connecting directly.
        assertEquals("CONNECT license-server.example:443 HTTP/1.1", request.get());
    }
}
