/*
 * Serializable carrier of a module ID, a sensor ID and an arbitrary payload, read by the session
 * poller from the server's answer. The payload must itself be serializable for a container to be
 * written or read.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

import java.io.Serializable;

public class DataContainer implements Serializable {

    /**
     * A fixed serialVersionUID keeps containers readable between builds as long as the class
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final int moduleID;
    private final String sensorID;
    private final Object objectData;

    public DataContainer(int moduleID, String sensorID, Object objectData) {
        this.moduleID = moduleID;
        this.sensorID = sensorID;
        this.objectData = objectData;
    }

    public int getModuleID() {
        return moduleID;
    }

    public String getSensorID() {
        return sensorID;
    }

    public Object getObjectData() {
        return objectData;
    }
}
