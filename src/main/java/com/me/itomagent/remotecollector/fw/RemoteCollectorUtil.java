/*
 * Loads conf/rc.properties under the installation folder once and shares that Properties object.
 * Three feature flags are derived from it at class load.
 */
package com.me.itomagent.remotecollector.fw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteCollectorUtil {

    /**
     * This declaration must stay above the flags. Static initializers run in text order, so this
     * null assignment runs first and the flags then trigger the load. If it were moved below them,
     * it would wipe the loaded properties and force a second load.
     */
    private static Properties rcProps = null;

    /**
     * Only the exact value "true" sets a flag, and the flags are never recomputed.
     */
    public static boolean isNFG = "true".equals(getRCProp().getProperty("NFG"));
    public static boolean isDPI = "true".equals(getRCProp().getProperty("DPI"));
    public static boolean isSPD = "true".equals(getRCProp().getProperty("SPD"));

    /** conf/rc.properties under the installation folder, loaded once. */
    public static synchronized Properties getRCProp() {
        if (rcProps == null) {
            rcProps = new Properties();
            File file = new File(RCFileConstants.rootDir + File.separator + "conf" + File.separator + "rc.properties");
            try (FileInputStream in = new FileInputStream(file)) {
                rcProps.load(in);
            } catch (IOException e) {
                Logger.getLogger("rcout").log(Level.SEVERE, "RemoteCollectorUtil : Cannot load " + file + " : " + e.getMessage(), e);
            }
        }
        return rcProps;
    }
}
