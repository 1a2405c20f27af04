/*
 * Fixed paths of the collector layout, all derived from the JVM working directory: the deploy
 * folder with its zip and installer scripts, and the 7-Zip binaries under bin. For example,
 * running from /opt/rc gives /opt/rc/deploy/deployer.zip.
 */
package com.me.itomagent.remotecollector.fw;

import java.io.File;

public class RCFileConstants {

    /** The collector runs from its installation folder. */
    public static final String rootDir = System.getProperty("user.dir");
    /**
     * These values are computed once at class load, so changing user.dir afterwards does not move
     * any of them.
     */
    public static final String DEPLOY_DIR = rootDir + File.separator + "deploy";
    public static final String DEPLOYER_ZIP = DEPLOY_DIR + File.separator + "deployer.zip";
    public static final String LIN_7ZZS = rootDir + File.separator + "bin" + File.separator + "7zzs";
    public static final String WIN_7ZA_EXE = rootDir + File.separator + "bin" + File.separator + "7za.exe";
    public static final String INSTALLER_SH = DEPLOY_DIR + File.separator + "installer.sh";
    public static final String INSTALLER_BAT = DEPLOY_DIR + File.separator + "installer.bat";
}
