/*
 * Sets the JVM-wide HTTP, HTTPS and SOCKS proxy system properties. loadProxySettings first applies
 * host/port pairs parsed from the HTTP_PROXY and HTTPS_PROXY environment variables through getHost
 * and getPort. It then reads proxy.properties from the working directory, and each pair found
 * there overrides the one from the environment. A pair is written only when isDefined accepts both
 * parts. Because these are process-wide properties, the call must run before connections that
 * should use the proxy are opened.
 */
package com.miletec.licensing.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

public class ProxySettings {

    public static String getHost(String URI) throws URISyntaxException {
        if ((URI == null) || (URI.length() == 0))
            return null;

        URI uri = new URI(URI);
        String domain = uri.getHost();
        if (domain == null)
            return null;
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Returns the URI's port as text; when the URI gives no port, java.net.URI reports -1, which
     * becomes the string "-1".
     */
    public static String getPort(String URI) throws URISyntaxException {
        if ((URI == null) || (URI.length() == 0))
            return null;

        URI uri = new URI(URI);
        return String.valueOf(uri.getPort());
    }

    /**
     * A pair counts as set only when both strings are non-null and non-empty.
     */
    public static boolean isDefined(String HOST, String PORT) {
        return ((HOST != null) && (PORT != null) &&
                (HOST.length() > 0) && (PORT.length() > 0));
    }

    public static void loadProxySettings(boolean debug) {
        Properties prop = new Properties();
        InputStream input = null;

        String debugEnvironment = System.getenv("RV_DEBUG");
        // Passing the same value twice turns debug output on whenever RV_DEBUG is set to any
        // non-empty value.
        boolean debugMode = isDefined(debugEnvironment, debugEnvironment);
        if (debug)
            debugMode = true;

        try {
            // Lets the JVM fall back to the operating system's proxy settings for any protocol not
            // set explicitly below.
            System.setProperty("java.net.useSystemProxies", "true");

            // If environment variables HTTP_PROXY and HTTPS_PROXY exist, use them
            String HTTP_PROXY = System.getenv("HTTP_PROXY");
            String HTTPS_PROXY = System.getenv("HTTPS_PROXY");
            // A malformed proxy variable throws here, before any property is set, and the generic
            // catch below prints it. The file is then not read either.
            String HTTP_HOST = getHost(HTTP_PROXY);
            String HTTP_PORT = getPort(HTTP_PROXY);
            String HTTPS_HOST = getHost(HTTPS_PROXY);
            String HTTPS_PORT = getPort(HTTPS_PROXY);
            String SOCKS_HOST = "";
            String SOCKS_PORT = "";
            if (debugMode) {
                System.out.printf("[RV Debug] Licensing proxy values from environment: %s %s\nHTTP: %s %s\nHTTPS: %s %s\n",
                        HTTP_PROXY, HTTPS_PROXY, HTTP_HOST, HTTP_PORT, HTTPS_HOST, HTTPS_PORT);
            }
            if (isDefined(HTTP_HOST, HTTP_PORT)) {
                System.setProperty("http.proxyHost", HTTP_HOST);
                System.setProperty("http.proxyPort", HTTP_PORT);
            }
            if (isDefined(HTTPS_HOST, HTTPS_PORT)) {
                System.setProperty("https.proxyHost", HTTPS_HOST);
                System.setProperty("https.proxyPort", HTTPS_PORT);
            }

            // Overwrite them using user configured file proxy.properties
            System.getProperty("proxyconf");
            input = new FileInputStream("proxy.properties");
            if (input == null) {
                input = new FileInputStream("~/proxy.properties");
            }

            if (input != null) {
                prop.load(input);

                HTTP_HOST = prop.getProperty("HTTP_PROXY_HOST");
                HTTP_PORT = prop.getProperty("HTTP_PROXY_PORT");
                HTTPS_HOST = prop.getProperty("HTTPS_PROXY_HOST");
                HTTPS_PORT = prop.getProperty("HTTPS_PROXY_PORT");
                SOCKS_HOST = prop.getProperty("SOCKS_PROXY_HOST");
                SOCKS_PORT = prop.getProperty("SOCKS_PROXY_PORT");

                // File values are applied after the environment values, so a complete pair from
                // the file replaces the environment pair. A half-filled pair in the file leaves
                // the environment value in place.
                if (isDefined(HTTP_HOST, HTTP_PORT)) {
                    System.setProperty("http.proxyHost", HTTP_HOST);
                    System.setProperty("http.proxyPort", HTTP_PORT);
                }
                if (isDefined(HTTPS_HOST, HTTPS_PORT)) {
                    System.setProperty("https.proxyHost", HTTPS_HOST);
                    System.setProperty("https.proxyPort", HTTPS_PORT);
                }

                // SOCKS settings come only from the file.
                if (isDefined(SOCKS_HOST, SOCKS_PORT)) {
                    System.setProperty("socksProxyHost", SOCKS_HOST);
                    System.setProperty("socksProxyPort", SOCKS_PORT);
                }

                if (debugMode) {
                    System.out.printf("[RV Debug] Licensing proxy values from file (not null): \nHTTP: %s %s\nHTTPS: %s %s\nSOCKS: %s %s\n",
                            HTTP_HOST, HTTP_PORT, HTTPS_HOST, HTTPS_PORT, SOCKS_HOST, SOCKS_PORT);
                }
            }

        } catch (FileNotFoundException e) {
            // ignore
        } catch (Exception ex) {
            // With no proxy.properties, FileNotFoundException is ignored and the environment
            // settings stay in effect.
            ex.printStackTrace();
        } finally {
            // Closes the file stream whether or not loading succeeded.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Prints the effective system properties, whichever source set them.
        if (debugMode)
            System.out.printf("[RV Debug] Licensing proxy values from environment: \nHTTP: %s %s\nHTTPS: %s %s\nSOCKS: %s %s\n",
                    System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"),
                    System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"),
                    System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort"));
    }
}
