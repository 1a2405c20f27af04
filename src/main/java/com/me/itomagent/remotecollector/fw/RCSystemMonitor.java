package com.me.itomagent.remotecollector.fw;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCSystemMonitor {

    /** "usable" is the usable space of the folder's file system in whole GB, rounded down. */
    public Properties printDiskSpace(String dir) {
        Properties props = new Properties();
        // Integer division rounds down: 5,905,580,032 bytes / 1,073,741,824 = 5.5, stored as "5".
        props.setProperty("usable", String.valueOf(new File(dir).getUsableSpace() / (1024L * 1024 * 1024)));
        Logger.getLogger("rcout").log(Level.INFO, "RCSystemMonitor : Disk space of " + dir + " : " + props);
        return props;
    }
}
