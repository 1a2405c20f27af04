/*
 * Posts an upgrade status string, encoded as UTF-8, to the central server under the action
 * "status". It follows the primary-or-standby choice the session poller last recorded. Failures
 * are only logged. A null status throws NullPointerException in getBytes before any request is
 * made.
 */
package com.me.itomagent.remotecollector.upgrade;

import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeStatusHandler {

    private static UpgradeStatusHandler instance = null;

    public static synchronized UpgradeStatusHandler getInstance() {
        if (instance == null) {
            instance = new UpgradeStatusHandler();
        }
        return instance;
    }

    /** Sends the upgrade status to the server that the session is connected with. */
    public void sendStatusToServer(String status) {
        try {
            ObjectHolder.getServerCommAPI().post(ServerSessionHandler.connected_with_primary, "status", status.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "UpgradeStatusHandler : Cannot send status " + status + " : " + e.getMessage(), e);
        }
    }
}
