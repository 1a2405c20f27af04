/*
 * Holds the primary and standby server addresses read from the collector properties and POSTs to
 * either of them, returning the response body. The ID is URL-encoded once in the constructor and
 * appended as the id query parameter of every request. Callers pick the server on each call with a
 * boolean, as the session poller and the status and log senders do.
 */
package com.me.itomagent.remotecollector.communication.fw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The link to the central server (primary and standby), set in conf/rc.properties. */
public class ServerCommAPI {

    private final String msServerName;
    private final int msServerPort;
    private final String msStandbyServerName;
    private final int msStandbyServerPort;
    private final String uniqueID;

    public ServerCommAPI(Properties rcProps) {
        msServerName = rcProps.getProperty("SERVER_NAME");
        // Integer.parseInt throws NumberFormatException when SERVER_PORT or STANDBY_SERVER_PORT is
        // missing or not numeric, so construction fails instead of building a half-configured
        // link.
        msServerPort = Integer.parseInt(rcProps.getProperty("SERVER_PORT"));
        msStandbyServerName = rcProps.getProperty("STANDBY_SERVER_NAME");
        msStandbyServerPort = Integer.parseInt(rcProps.getProperty("STANDBY_SERVER_PORT"));
        // A missing UNIQUE_ID becomes an empty id parameter. Encoding turns, for example, "RC E2E"
        // into "RC+E2E".
        uniqueID = URLEncoder.encode(rcProps.getProperty("UNIQUE_ID", ""), StandardCharsets.UTF_8);
    }

    public String getMsServerName() {
        return msServerName;
    }

    public int getMsServerPort() {
        return msServerPort;
    }

    public String getMsStandbyServerName() {
        return msStandbyServerName;
    }

    public int getMsStandbyServerPort() {
        return msStandbyServerPort;
    }

    /** POSTs the body to /rc/&lt;action&gt; of the primary or the standby server and returns the answer. */
    public byte[] post(boolean primary, String action, byte[] body) throws IOException {
        // Builds plain HTTP as host, colon, port, then "/rc/" plus the action, then "?id=" plus
        // the encoded ID. For example, action "poll" on the primary targets path /rc/poll on
        // SERVER_NAME:SERVER_PORT.
        URL url = new URL("http://" + (primary ? msServerName : msStandbyServerName) + ":"
                + (primary ? msServerPort : msStandbyServerPort) + "/rc/" + action + "?id=" + uniqueID);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is written and the stream is closed before the response code is read.
            // Asking for the response code is what completes the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 becomes an IOException, and that exception is what makes
            // the session poller fall back to the standby.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Runs on both the success and the failure path, so each call releases its connection.
            connection.disconnect();
        }
    }
}
