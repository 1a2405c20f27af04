/*
 * End-to-end test over three setups. A collector JVM started in a temporary root polls a
 * CentralServer on a local port and receives a deploy order. The test then waits for the installer
 * script to leave a marker after the collector restarts. The setups vary which server is
 * reachable, extra rc.properties flags and the installer template. Each asserts the status sent,
 * the removed lock file, the filtered extraction, the values in installer.properties and the
 * rendered output file. Cleanup stops the server and kills every process whose working folder lies
 * inside the root.
 */
package com.me.itomagent.remotecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.remotecollector.startup.fw.RemoteCollectorStarter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.api.io.TempDir;
import standin.CentralServer;

/** The upgrade job end to end: a collector JVM polls the stand-in server, upgrades and restarts. */
class UpgradeJobTest {

    /**
     * The Java escapes put backslash-quote pairs into the template text. The expected outputs keep
     * those backslashes in the PROTOCOL and ETHERNET_VALUE lines.
     */
    private static final String LINUX_TEMPLATE = "INSTALL_DIR=installationLocation\nSERVER=opmServerName:opmServerPort\n"
            + "KEY=liteProbeAuthKey\nPROTOCOL=\\\"\\\",\\\"\\\",\\\"\\\",\\\"\\\"\nETHERNET_VALUE=\\\"\\\"\n";

    /**
     * Each row holds: a name, whether the primary is up, extra rc.properties lines, the template
     * entry name and text, the output file name, the expected output, and the keys expected in
     * installer.properties. In the expected output, %1$s stands for the root and %2$s for the
     * port.
     */
    static Stream<Arguments> setups() {
        // Setup a expects "Mini Poller" in the first PROTOCOL slot and an empty line where
        // ETHERNET_VALUE was. Setup b expects the standby address, "NetFlow Generator" in the
        // fourth slot and ETHERNET_VALUE set to 2. Setup c expects each known !key! placeholder
        // replaced, !nothing! left as is, and the result written to setup.iss.
        return Stream.of(
                Arguments.of("a: Linux, Mini Poller, primary up", true, "", "installer_template.properties", LINUX_TEMPLATE,
                        "installer_config.properties", "INSTALL_DIR=%1$s\nSERVER=localhost:%2$s\nKEY=RC-E2E\n"
                                + "PROTOCOL=\\\"Mini Poller\\\",\\\"\\\",\\\"\\\",\\\"\\\"\n\n",
                        Map.of("isProxyConfigured", "N", "sensorType", "3", "proxyPassword", "' '", "ETHERNET_SELECTED", "0")),
                Arguments.of("b: standby, NFG", false, "NFG=true\nETHERNET_SELECTED=2\n", "installer_template.properties", LINUX_TEMPLATE,
                        "installer_config.properties", "INSTALL_DIR=%1$s\nSERVER=127.0.0.1:%2$s\nKEY=RC-E2E\n"
                                + "PROTOCOL=\\\"\\\",\\\"\\\",\\\"\\\",\\\"NetFlow Generator\\\"\nETHERNET_VALUE=\\\"2\\\"\n",
                        Map.of("sensorType", "0", "ETHERNET_SELECTED", "2")),
                Arguments.of("c: Windows, DPI, proxy", true, "DPI=true\nETHERNET_FULL=eth1,Intel Adapter\nPROXY_ENABLED=true\nPROXY_PASSWORD=pw1\n",
                        "setup_NPS.iss", "Dir=!installationLocation!\nAdapter=!NetworkAdapter!\nType=!sensorType!\nProxy=!isProxyConfigured!,!proxyPassword!\nOther=!nothing!\n",
                        "setup.iss", "Dir=%1$s\nAdapter=eth1\nType=1\nProxy=Y,pw1\nOther=!nothing!\n",
                        Map.of("NetworkAdapter", "eth1", "sensorType", "1", "isProxyConfigured", "Y", "proxyPassword", "pw1")));
    }

    /**
     * Uses the first argument, the setup label, as the display name of each run.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("setups")
    void upgradeRunsToTheInstaller(String name, boolean primaryUp, String rcProps, String template, String templateText,
                                   String output, String expectedOutput, Map<String, String> expectedProps,
                                   @TempDir Path tempDir) throws Exception {
        // toRealPath resolves symlinks in the temp path. Without it, root would not match the
        // /proc cwd links compared in stopProcessesIn, nor the installationLocation value asserted
        // below.
        Path root = tempDir.toRealPath();
        // A template ending in .iss selects Windows mode: the WindowsCollector entry point and the
        // 7za.exe binary name.
        boolean windows = template.endsWith(".iss");
        int closedPort;
        // Binds port 0 and closes the socket at once, yielding a port with nothing listening. The
        // server configured with that port is unreachable, which forces the fallback.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Gets a free port, and the path of order.properties, which is written below before the
        // collector starts.
        CentralServer server = new CentralServer(0, root.resolve("order.properties").toFile());
        int port = server.getPort();
        try {
            // The live port goes to whichever server should answer and the closed port to the
            // other. With primaryUp false, the primary fails and ServerSessionHandler falls back
            // to the standby.
            TestPacks.write(root.resolve("conf/rc.properties"), "UNIQUE_ID=RC-E2E\nSERVER_NAME=localhost\nSERVER_PORT="
                    + (primaryUp ? port : closedPort) + "\nSTANDBY_SERVER_NAME=127.0.0.1\nSTANDBY_SERVER_PORT="
                    + (primaryUp ? closedPort : port) + "\n" + rcProps);
            TestPacks.trust(root);
            // The pack holds installer.properties with old server values plus an extra key, the
            // template, and installer.sh, which writes marker into its working folder and then
            // kills its parent process. It also holds left_out.txt, which the order does not
            // allow.
            TestPacks.pack(root, Map.of("installer.properties", "opmServerName=old\nopmServerPort=1\nkeep=me\n",
                    template, templateText, "installer.sh", "#!/bin/sh\necho done > marker\nkill $PPID\n", "left_out.txt", "x"), true);
            Files.createDirectories(root.resolve("bin"));
            // Copies 7zz under the name ZipHandler will look for, based on the OS the collector
            // reports.
            Files.copy(TestPacks.sevenZip(), root.resolve(windows ? "bin/7za.exe" : "bin/7zzs"));
            // Lists the allowed entries for the matching OS. left_out.txt is absent from the list
            // and is later asserted not to be extracted.
            TestPacks.write(root.resolve("order.properties"), "DEPLOY=true\n" + (windows ? "WINDOWS" : "LINUX")
                    + "_ALLOWED_FILES=installer.properties," + template + ",installer.sh\n");

            // Builds the classpath from the code sources of the main and test classes, so the
            // child JVM runs the same compiled classes.
            String classes = new File(RemoteCollectorStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            String tests = new File(WindowsCollector.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            // Using root as the working folder makes RCFileConstants.rootDir point at the temp
            // root inside the child. The child's output goes to collector.out.
            new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes + File.pathSeparator + tests,
                    (windows ? WindowsCollector.class : RemoteCollectorStarter.class).getName())
                    .directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("collector.out").toFile()).start();

            Path deploy = root.resolve("deploy");
            // Waits at most 600 × 100 ms, which is 60 seconds, for the marker.
            for (int i = 0; i < 600 && !Files.exists(deploy.resolve("marker")); i++) {
                Thread.sleep(100);
            }
            // Checked after the wait whatever its outcome. The failure message lists every line
            // the server received.
            assertTrue(server.received.contains("STATUS RC-E2E UPGRADE WILL BE STARTED"), server.received.toString());
            assertTrue(Files.exists(deploy.resolve("marker")), "installer.sh ran after the restart");
            // The lock file must be gone once the restarted collector has started the installer.
            assertFalse(Files.exists(root.resolve("startUpgrade.lck")));
            assertFalse(Files.exists(deploy.resolve("left_out.txt")));

            Properties installer = new Properties();
            try (FileInputStream in = new FileInputStream(deploy.resolve("installer.properties").toFile())) {
                installer.load(in);
            }
            // The surviving "keep" key shows that installer.properties was updated rather than
            // replaced.
            assertEquals("me", installer.getProperty("keep"));
            assertEquals("RC-E2E", installer.getProperty("liteProbeAuthKey"));
            assertEquals(root.toString(), installer.getProperty("installationLocation"));
            assertEquals(primaryUp ? "localhost" : "127.0.0.1", installer.getProperty("opmServerName"));
            // Whichever server answered, both are configured with this same live port, so one
            // value fits every setup.
            assertEquals(String.valueOf(port), installer.getProperty("opmServerPort"));
            expectedProps.forEach((key, value) -> assertEquals(value, installer.getProperty(key), key));
            assertEquals(String.format(expectedOutput, root, port), Files.readString(deploy.resolve(output)));
        } finally {
            server.stop();
            // Also kills the restarted collector, which the test never got a handle to.
            stopProcessesIn(root);
        }
    }

    /** The collectors and scripts that ran in the root, the restarted ones included. */
    private static void stopProcessesIn(Path root) {
        // /proc/<pid>/cwd exists only on Linux. Elsewhere, and for processes whose link cannot be
        // read, the read throws and the process is skipped.
        ProcessHandle.allProcesses().filter(process -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc", String.valueOf(process.pid()), "cwd")).startsWith(root);
            } catch (IOException | SecurityException e) {
                return false;
            }
        }).forEach(ProcessHandle::destroyForcibly);
    }
}
