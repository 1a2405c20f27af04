/*
 * Reports whether rc.properties sets PROXY_ENABLED to exactly "true"; "TRUE", "yes" or a missing
 * key all give false.
 */
package com.me.itomagent.remotecollector.communication.fw;

import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

public class RCProxyHandler {

    private static RCProxyHandler instance = null;

    public static synchronized RCProxyHandler getInstance() {
        if (instance == null) {
            instance = new RCProxyHandler();
        }
        return instance;
    }

    public boolean isProxyEnabled() {
        return "true".equals(RemoteCollectorUtil.getRCProp().getProperty("PROXY_ENABLED"));
    }
}
