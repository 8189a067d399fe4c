/*
 * Stand-in for the licence server, which can't be had here. It always refuses: every request it
 * gets (a proxy CONNECT for the licence server, or anything else) is answered with 403 Forbidden,
 * and it hands out no license, ever. It listens on loopback only; the programs reach it through
 * their proxy settings (HTTPS_PROXY=http://127.0.0.1:<port>).
 *
 * Usage: java -cp stubs/target/stubs.jar standin.RefusingLicenseServer <port>
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RefusingLicenseServer {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Refusing licence server stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    String request = in.readLine();
                    for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                        // read the request up to its blank line
                    }
                    client.getOutputStream().write(
                            "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // the query is left out: a direct request would carry the password there
                    System.out.println("Refused: " + (request == null ? "" : request.split("\\?")[0]));
                }
            }
        }
    }
}
