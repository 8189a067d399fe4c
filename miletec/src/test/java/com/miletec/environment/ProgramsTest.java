/*
 * Starts each program in a new JVM from this JVM's java.home, with a class path of the locations
 * holding Licensing and Hardware, a temporary working folder and extra environment variables. It
 * then checks the combined output and exit status. Child processes let each test choose its
 * environment and working folder without touching this JVM's.
 */
package com.miletec.environment;

import com.github.sarxos.securetoken.Hardware;
import com.miletec.licensing.Licensing;
import com.miletec.licensing.ProxyTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Runs the two programs as child processes, each with its own environment and working folder.
 */
public class ProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String location(Class<?> type) throws Exception {
        // The class's code source as a file path; the child's class path is joined from two of
        // these.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** @return what the program printed, then its exit status */
    private String run(Map<String, String> environment, String... mainAndArguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", location(Licensing.class) + File.pathSeparator + location(Hardware.class)));
        command.addAll(Arrays.asList(mainAndArguments));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true);
        // Added on top of the inherited environment, so the child still sees this process's other
        // variables.
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Closing stdin gives the child end-of-file at once, so a read of input cannot wait
        // forever.
        process.getOutputStream().close();
        // Output is read to the end before waitFor, so the child cannot block on a full pipe;
        // stderr is merged in, so its lines appear here too.
        String output = new String(process.getInputStream().readAllBytes());
        return output + "exit status " + process.waitFor();
    }

    @Test
    public void proxyTestPrintsTheEnvironmentAndFileSettings() throws Exception {
        Files.write(tmp.newFile("proxy.properties").toPath(),
                "HTTPS_PROXY_HOST=file.test\nHTTPS_PROXY_PORT=9443\nSOCKS_PROXY_HOST=socks.test\nSOCKS_PROXY_PORT=1080\n".getBytes());
        String output = run(Map.of("HTTP_PROXY", "http://plain.test:3128", "HTTPS_PROXY", "http://secure.test:8443"),
                ProxyTest.class.getName());
        // Expects the HTTP and HTTPS hosts and ports split out of the two environment URLs.
        assertTrue(output, output.contains("HTTP: plain.test 3128\nHTTPS: secure.test 8443\n"));
        // the file's values win over the environment's
        assertTrue(output, output.contains("HTTP: plain.test 3128\nHTTPS: file.test 9443\nSOCKS: socks.test 1080\nexit status 0"));
    }

    @Test
    public void setupEnvironmentWithoutAConsoleExits() throws Exception {
        // XDG_CONFIG_HOME points at the temporary folder for this run only.
        String output = run(Map.of("XDG_CONFIG_HOME", tmp.getRoot().getPath()),
                SetupEnvironment.class.getName(), "unused", "setup-test");
        // With stdin closed, the program must end with this line and exit status 1.
        assertTrue(output, output.endsWith("System does not support console input. Exiting.\nexit status 1"));
    }
}
