package com.me.itomagent.remotecollector.datatransfer.object;

import java.io.Serializable;
import java.util.Properties;

public class DataContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int moduleID;
    private final String sensorID;
    private final Object objectData;
    private final Properties userProperties;

    public DataContainer(int moduleID, String sensorID, Object objectData, Properties userProperties) {
        this.moduleID = moduleID;
        this.sensorID = sensorID;
        this.objectData = objectData;
        this.userProperties = userProperties;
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

    public Properties getUserProperties() {
        return userProperties;
    }
}
