package com.me.itomagent.remotecollector.startup.fw;

import com.me.itomagent.remotecollector.dataprocessors.object.UpgradeConfigHandler;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class RemoteCollectorStarter {

    // Held here so that the logger, and the file handler set on it, are not collected.
    private static final Logger logger = Logger.getLogger("rcout");

    public static void main(String[] args) throws IOException {
        File logDir = new File(RCFileConstants.rootDir, "logs");
        logDir.mkdirs();
        // Appending keeps the log of earlier runs, so a restarted collector continues the same
        // file.
        FileHandler fileHandler = new FileHandler(new File(logDir, "rcout.log").getPath(), true);
        fileHandler.setFormatter(new SimpleFormatter());
        logger.addHandler(fileHandler);

        // Created before polling starts.
        UpgradeConfigHandler.getInstance();
        // createUpgradeFile writes the lock file before the restart: this start runs the installer.
        File lockFile = new File(RCFileConstants.rootDir, "startUpgrade.lck");
        if (lockFile.exists()) {
            // The lock goes before the installer runs, so a failing installer is not started again
            // at every start.
            lockFile.delete();
            try {
                UpgradeConfigHandler.getInstance().startScript(RCFileConstants.DEPLOY_DIR);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "RemoteCollectorStarter : Cannot start the installer : " + e.getMessage(), e);
            }
        }
        // Polling starts whether the installer ran or failed. This non-daemon thread keeps the JVM
        // alive after main returns.
        ServerSessionHandler.getInstance().start();
    }

    /** Starts a new collector with the same java, classpath and main class, then exits. */
    public static void restartService() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The working folder is rootDir, so the new collector resolves the same root.
        new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), RemoteCollectorStarter.class.getName())
                .directory(new File(RCFileConstants.rootDir)).inheritIO().start();
        logger.log(Level.INFO, "RemoteCollectorStarter : New collector started, exiting.");
        // Exits without waiting on the new process, so both run for a moment.
        System.exit(0);
    }
}
