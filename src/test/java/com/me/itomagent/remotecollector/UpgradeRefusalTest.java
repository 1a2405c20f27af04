/*
 * Drives a deploy order for module 10 through ModuleRegistryHandler in the test JVM and checks the
 * statuses the server records. Preconditions are met one at a time: no deploy folder, then an
 * empty deploy folder, then an unsigned zip, then a signed zip with no 7-Zip binary. After each of
 * the last two steps the deploy folder must be empty. The server must record five statuses in that
 * order, followed by one log upload.
 */
package com.me.itomagent.remotecollector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.itomagent.remotecollector.dataprocessors.file.UpgradeFileHandler;
import com.me.itomagent.remotecollector.dataprocessors.object.UpgradeConfigHandler;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import standin.CentralServer;

/** The refusals, handed to the registered module in this JVM, whose working folder is the collector root. */
class UpgradeRefusalTest {

    @Test
    void refusalsReachTheServer() throws Exception {
        // rootDir is user.dir, so this test works in the test JVM's own working folder.
        Path root = Paths.get(RCFileConstants.rootDir);
        Files.createDirectories(root);
        // Empties the whole working folder so files left by earlier runs cannot change the status
        // sequence.
        UpgradeFileHandler.deleteAllFilesInFolder(root.toString());
        CentralServer server = new CentralServer(0, root.resolve("no-order").toFile());
        try {
            // Primary and standby share one port, so statuses arrive whatever
            // connected_with_primary holds.
            TestPacks.write(root.resolve("conf/rc.properties"), "UNIQUE_ID=RC-T\nSERVER_NAME=localhost\nSERVER_PORT="
                    + server.getPort() + "\nSTANDBY_SERVER_NAME=localhost\nSTANDBY_SERVER_PORT=" + server.getPort() + "\n");
            TestPacks.write(root.resolve("logs/rcout.log"), "collector log\n");
            // Must run before dispatch: without a processor registered under ID 10, processData
            // only logs that none exists.
            UpgradeConfigHandler.getInstance();
            Properties order = new Properties();
            order.put("DEPLOY", "true");
            // Here the allowed files are an ArrayList value, whereas the job test's
            // order.properties gives them as a comma-separated string.
            order.put("LINUX_ALLOWED_FILES", new ArrayList<>(List.of("installer.properties")));
            DataContainer container = new DataContainer(10, "RC-T", order);

            // The first call, with no deploy folder, is expected to yield FOLDER MISSING. The
            // second call, with an empty folder, is expected to yield FILE MISSING.
            ModuleRegistryHandler.processData(container);
            Files.createDirectories(root.resolve("deploy"));
            ModuleRegistryHandler.processData(container);

            TestPacks.trust(root);
            Map<String, String> entries = Map.of("installer.properties", "keep=me\n");
            // The unsigned zip is expected to yield INVALID FILE RECEIVED and to leave the deploy
            // folder empty.
            TestPacks.pack(root, entries, false);
            ModuleRegistryHandler.processData(container);
            assertArrayEquals(new String[0], new File(RCFileConstants.DEPLOY_DIR).list());

            TestPacks.pack(root, entries, true); // signed, but bin/7zzs is missing
            // Expected to report WILL BE STARTED and then FAILED, since extraction cannot run the
            // binary, and again to leave the deploy folder empty.
            ModuleRegistryHandler.processData(container);
            assertArrayEquals(new String[0], new File(RCFileConstants.DEPLOY_DIR).list());
            assertEquals(List.of("STATUS RC-T UPGRADE FOLDER MISSING", "STATUS RC-T UPGRADE FILE MISSING",
                    "STATUS RC-T INVALID FILE RECEIVED", "STATUS RC-T UPGRADE WILL BE STARTED", "STATUS RC-T UPGRADE FAILED"),
                    server.received.subList(0, 5));
            // 14 is the byte length of the log text written above: "collector log" plus its
            // newline.
            assertEquals(List.of("LOGS RC-T 14 bytes"), server.received.subList(5, server.received.size()));
        } finally {
            server.stop();
        }
    }
}
