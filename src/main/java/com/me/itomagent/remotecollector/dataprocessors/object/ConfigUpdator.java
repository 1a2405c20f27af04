/*
 * Uploads the collector's own log file to the central server under the action "logs". It goes to
 * the primary or the standby according to the flag the session poller last set. Read and send
 * failures are only logged, so the caller gets no signal that the upload failed.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigUpdator {

    private static ConfigUpdator instance = null;

    public static synchronized ConfigUpdator getInstance() {
        if (instance == null) {
            instance = new ConfigUpdator();
        }
        return instance;
    }

    /** Uploads logs/rcout.log to the server that the session is connected with. */
    public void sendLogsFile() {
        try {
            // Reads the whole file into memory. This is the same rootDir/logs/rcout.log file that
            // RemoteCollectorStarter's file handler appends to.
            byte[] log = Files.readAllBytes(Paths.get(RCFileConstants.rootDir, "logs", "rcout.log"));
            ObjectHolder.getServerCommAPI().post(ServerSessionHandler.connected_with_primary, "logs", log);
        } catch (IOException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "ConfigUpdator : Cannot send the log file : " + e.getMessage(), e);
        }
    }
}
