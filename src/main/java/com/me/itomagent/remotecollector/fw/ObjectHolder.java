/*
 * Lazily builds one shared ServerCommAPI from the collector properties on first request. It is
 * never rebuilt, so later property changes are not seen.
 */
package com.me.itomagent.remotecollector.fw;

import com.me.itomagent.remotecollector.communication.fw.ServerCommAPI;

public class ObjectHolder {

    private static ServerCommAPI serverCommAPI = null;

    public static synchronized ServerCommAPI getServerCommAPI() {
        if (serverCommAPI == null) {
            serverCommAPI = new ServerCommAPI(RemoteCollectorUtil.getRCProp());
        }
        return serverCommAPI;
    }
}
