/*
 * Fetches a license text from a license server over HTTPS, sending the account email, password,
 * product ID and serial number as a GET query. getRVLicense first tries a direct
 * HttpsURLConnection. If the host can't be resolved, the connection is refused or the TLS
 * handshake fails, it retries through getLicenseWget, which hands the same URL to a wget child
 * process. Any other failure, or a failed wget attempt, prints stack traces and a message to
 * stderr and yields null.
 */
package com.miletec.licensing.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class HTTPSConnect {

    /**
     * Returns the response body with each line followed by the platform line separator, or null on
     * any failure, so callers must treat null as no license.
     */
    public static String getRVLicense(String rvAccountEmail, String rvAccountPassword, String rvProductID, String serialNumber) {
        Exception failingException = null;
        ProxySettings.loadProxySettings(false);

        try {
            // Encoding stops characters such as '&' or '=' from splitting the query; for example
            // "a&b" becomes "a%26b". The product ID is appended as given, without encoding.
            rvAccountEmail = URLEncoder.encode(rvAccountEmail, "UTF-8");
            rvAccountPassword = URLEncoder.encode(rvAccountPassword, "UTF-8");
            serialNumber = URLEncoder.encode(serialNumber, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("UTF-8 unsupported on system?");
        }
        final String licenseServerUrl = "https://license-server.example/licensing/getkey/?";
        String httpsURL = licenseServerUrl +
                            "email=" + rvAccountEmail +
                            "&product=" + rvProductID +
                            "&serial=" + serialNumber +
                            "&password=" + rvAccountPassword;

        try {
            URL myurl = new URL(httpsURL);
            HttpsURLConnection con = (HttpsURLConnection) myurl.openConnection();

            // The request is sent here, and an HTTP error status surfaces as an IOException, which
            // is not one of the types that lead to the wget retry.
            InputStream ins = con.getInputStream();
            // The reader decodes with the platform default charset, not UTF-8.
            InputStreamReader isr = new InputStreamReader(ins);
            BufferedReader in = new BufferedReader(isr);

            StringBuilder output = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Every line keeps a trailing separator, and unlike the wget path the result is
                // not trimmed.
                output.append(inputLine + System.lineSeparator());
            }
            in.close();

            return output.toString();

        } catch (Exception ex) {
            failingException = ex;
            //Something prevented the connection to the license server (e.g. firewall issue)
            if(ex instanceof UnknownHostException || ex instanceof ConnectException || ex instanceof SSLHandshakeException) {
                //Is wget installed?  If so, we will try to fetch the license using wget
                try {
                    // Only these three network errors lead to the wget retry, and the encoded URL
                    // is reused unchanged.
                    return getLicenseWget(httpsURL);
                } catch(Exception e) {
                    //Print the original exception before we overwrite it with ours
                    failingException.printStackTrace();

                    // When wget also fails, two stack traces are printed: the direct-connection
                    // error here, then the wget error below.
                    failingException = e;
                }
            }

            //Report any exceptions we get as a result of the exception handling code above
            if(failingException != null) {
                failingException.printStackTrace();
                System.err.println("An error occured reaching Example Software Ltd.'s servers, or your credentials were invalid.  Please contact license-server.example/support if you believe this is in error, and include the above stack trace.");
            }
            return null;
        }
    }

    /**
     * The -q flag silences progress, -O - writes the document to stdout and -i - reads the URL
     * list from stdin. Throws IOException if wget cannot be started.
     */
    public static String getLicenseWget(String httpsURL) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder("wget", "-q", "-O", "-", "-i", "-");
        // stderr is merged into stdout, so any wget error text becomes part of the returned
        // string, and the exit status is never checked.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();

        // Closing stdin after writing ends the URL list, so wget fetches this single URL and then
        // exits.
        try (OutputStream processInput = process.getOutputStream()) {
            processInput.write((httpsURL + "\n").getBytes(StandardCharsets.UTF_8));
            processInput.flush();
        }

        StringBuilder processOutput = new StringBuilder();
        try (BufferedReader processOutputReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String readLine;
            while ((readLine = processOutputReader.readLine()) != null) {
                processOutput.append(readLine + System.lineSeparator());
            }

            // Waiting only after the output is fully read keeps the child from blocking on a full
            // pipe.
            process.waitFor();
        }
        return processOutput.toString().trim();
    }

}
