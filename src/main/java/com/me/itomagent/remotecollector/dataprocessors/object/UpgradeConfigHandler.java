/*
 * Processes an upgrade request from the server and prepares this collector's deploy directory for
 * the installer. processData first checks disk space, then the deploy folder, the deployer ZIP and
 * its keystore signature, in that order, and reports each outcome to the server as a fixed status
 * string. On success, upgradePoller runs a fixed sequence: copy the 7za.exe or 7zzs binary,
 * extract the ZIP, rewrite installer.properties from this collector's settings, build a platform
 * config from a template filled from that rewritten file, then write startUpgrade.lck, after which
 * the service is restarted. The template step must follow the properties rewrite because it reads
 * installer.properties as its value source. startScript separately launches the installer script
 * as a detached process.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.adventnet.um.UMCertificateUtil;
import com.me.itomagent.common.util.ZipHandler;
import com.me.itomagent.remotecollector.communication.fw.RCProxyHandler;
import com.me.itomagent.remotecollector.dataprocessors.file.UpgradeFileHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RCSystemMonitor;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.startup.fw.RemoteCollectorStarter;
import com.me.itomagent.remotecollector.upgrade.UpgradeStatusHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lazily created singleton; the private constructor registers it for processing, so registration
 * happens at most once per class loader.
 */
public class UpgradeConfigHandler implements ModuleDataProcessorIfc {

    /**
     * Read once at class load; it selects every platform branch in this class, where any os.name
     * containing "win" counts as Windows.
     */
    private static boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    private static UpgradeConfigHandler instance = null;

    /**
     * Synchronized so concurrent first calls cannot create and register two instances.
     */
    public static synchronized UpgradeConfigHandler getInstance() {
        if (instance == null) {
            instance = new UpgradeConfigHandler();
        }
        return instance;
    }

    private UpgradeConfigHandler() {
        try {
            // Registers under key 10; any failure is swallowed, so getInstance still returns an
            // instance that may not be registered.
            ModuleRegistryHandler.registerForProcessing(10, this);
        } catch (Exception e) {
        }
    }

    @Override
    public Properties processData(DataContainer object) throws Exception {
        // The payload must be a Properties object; any other type throws ClassCastException here,
        // before the try, so it leaves processData without a status being sent.
        Properties props = (Properties) object.getObjectData();

        Logger.getLogger("rcout").log(Level.INFO, "  " + object.getSensorID() + " :: " + props);
        props.getProperty("DEPLOY");
        try {
            RCSystemMonitor monitor = new RCSystemMonitor();
            Properties diskProps = monitor.printDiskSpace(RCFileConstants.rootDir);
            Logger.getLogger("rcout").log(Level.SEVERE, " Available disk space for upgrade: " + diskProps.getProperty("usable", "0") + " GB");
            // A missing "usable" key defaults to "0" and counts as insufficient. A non-integer
            // value makes parseLong throw, which reaches the catch below and reports "UPGRADE
            // FAILED".
            if (Long.parseLong(diskProps.getProperty("usable", "0")) < 1) {
                UpgradeStatusHandler.getInstance().sendStatusToServer("INSUFFICIENT DISK SPACE");
                Logger.getLogger("rcout").log(Level.SEVERE, "UpgradeConfigHandler : Insufficient disk space for upgrade. Required: 1 GB, Available: " + diskProps.getProperty("usable", "0") + " GB");
            } else {
                // Only the first failing check sends its status. Of these outcomes, only an
                // invalid signature also clears the deploy folder; a missing folder or ZIP leaves
                // the folder as it is.
                if (!new File(RCFileConstants.DEPLOY_DIR).exists()) {
                    UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE FOLDER MISSING");
                } else if (!new File(RCFileConstants.DEPLOYER_ZIP).exists()) {
                    UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE FILE MISSING");
                } else if (UMCertificateUtil.getInstance().verifyPatchFromKeyStore(RCFileConstants.DEPLOYER_ZIP)) {
                    Logger.getLogger("rcout").log(Level.INFO, "UpgradeConfigHandler : Upgrade file verified successfully. Upgrade will be started.");
                    UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE WILL BE STARTED");
                    // The boolean result is not used. Any IOException from the preparation steps
                    // goes to the catch, which reports failure, sends logs and clears the deploy
                    // folder.
                    upgradePoller(props);
                    try {
                        // Pauses 2000 ms before the restart; if the thread is interrupted,
                        // restartService is skipped and processData still returns normally.
                        Thread.sleep(2000);
                        RemoteCollectorStarter.restartService();
                    } catch (InterruptedException e) {
                    }
                } else {
                    UpgradeStatusHandler.getInstance().sendStatusToServer("INVALID FILE RECEIVED");
                    UpgradeFileHandler.deleteAllFilesInFolder(RCFileConstants.DEPLOY_DIR);
                }
            }
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "UpgradeConfigHandler : Exception in processing upgrade data : " + e.getMessage(), e);
            UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE FAILED");
            ConfigUpdator.getInstance().sendLogsFile();
            UpgradeFileHandler.deleteAllFilesInFolder(RCFileConstants.DEPLOY_DIR);
        }
        // Always returns null; the status strings sent above are the only result.
        return null;
    }

    private boolean upgradePoller(Properties propsFromServer) throws IOException {
        // The ZIP path is resolved to its canonical form before any files are copied or extracted.
        String zipFilePath = new File(RCFileConstants.DEPLOYER_ZIP).getCanonicalPath();
        String outputDir = RCFileConstants.DEPLOY_DIR;
        // Copied first, so the archive binary is already in the deploy folder before extraction
        // and the installer steps run.
        move7ZipFile();
        Logger.getLogger("rcout").log(Level.INFO, "TZ file movement completed successfully.");
        List<String> allowedFiles = null;
        if (isWindows) {
            // The list is read by platform key. A missing key passes null to the extractor, and a
            // value that is not a List throws ClassCastException at this cast.
            allowedFiles = (List<String>) propsFromServer.get("WINDOWS_ALLOWED_FILES");
        } else {
            allowedFiles = (List<String>) propsFromServer.get("LINUX_ALLOWED_FILES");
        }
        unzipUpgradePack(zipFilePath, outputDir, allowedFiles);
        Logger.getLogger("rcout").log(Level.INFO, "Unzip completed successfully.");
        // Must run before updateSilentInstallationFile, which reads installer.properties to fill
        // its template.
        updateInstallerProperties(outputDir);
        Logger.getLogger("rcout").log(Level.INFO, "Updating installer properties completed successfully.");
        updateSilentInstallationFile(outputDir);
        Logger.getLogger("rcout").log(Level.INFO, "ISS file renamed successfully.");
        createUpgradeFile();
        Logger.getLogger("rcout").log(Level.INFO, "Installer script started successfully.");
        return true;
    }

    private void createUpgradeFile() {
        Logger.getLogger("rcout").log(Level.INFO, "Create start upgrade lock file.");
        // Overwrites any existing startUpgrade.lck in the root directory. Write errors are only
        // logged, so upgradePoller continues and the restart still follows.
        File file = new File(RCFileConstants.rootDir + File.separator + "startUpgrade.lck");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write("Start Upgrade\n".getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Upgrade lock file not found: " + e.getMessage(), e);
        } catch (IOException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Error writing to upgrade lock file: " + e.getMessage(), e);
        }
        Logger.getLogger("rcout").log(Level.INFO, "Upgrade lock file created successfully.");
    }

    private void move7ZipFile() throws IOException {
        if (isWindows){
            // REPLACE_EXISTING lets a repeated upgrade overwrite an earlier copy; a missing source
            // file throws NoSuchFileException, which propagates up to processData's catch.
            Files.copy(Paths.get(RCFileConstants.WIN_7ZA_EXE), Paths.get(RCFileConstants.DEPLOY_DIR,"7za.exe"), StandardCopyOption.REPLACE_EXISTING);

        } else {
            Files.copy(Paths.get(RCFileConstants.LIN_7ZZS), Paths.get(RCFileConstants.DEPLOY_DIR,"7zzs"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Not called within this class. Launches the platform installer script with outputDir as its
     * working directory and returns without waiting for the script to finish.
     */
    public void startScript(String outputDir) throws IOException {


        Logger logger = Logger.getLogger("rcout");

        // Redirect logs to files in the output directory
        String logFilePath = new File(outputDir + File.separator + "installer_out.log").getCanonicalPath();
        String errFilePath = new File(outputDir + File.separator + "installer_err.log").getCanonicalPath();

        List<String> commandToBeExecuted = new ArrayList<>();

        // Build the command based on the operating system
        if (isWindows) {
            commandToBeExecuted.add("cmd.exe");
            commandToBeExecuted.add("/C");
            commandToBeExecuted.add(RCFileConstants.INSTALLER_BAT);
        } else {
            // Linux-specific execution
            File installerSh = new File(RCFileConstants.INSTALLER_SH);

            // 1. Ensure executable permission using Java's API
            if (installerSh.setExecutable(true)) {
                // Successfully set the execute bit for the owner
            } else {
                logger.warning("Could not set executable permission on installer.sh");
                // Fallback: run chmod as an external process
                try {
                    ProcessBuilder chmodBuilder = new ProcessBuilder("chmod", "+x", RCFileConstants.INSTALLER_SH);
                    // The exit code of chmod is not checked. On interruption the interrupt flag is
                    // restored and the script is still launched below.
                    chmodBuilder.start().waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.log(Level.SEVERE, "Interrupted while setting executable permission", e);
                }
            }

            // 2. Run via sh to ensure the interpreter is found
            commandToBeExecuted.add("sh");
            // Running the script through sh means the shell reads the file as input, so it can
            // start even if both permission steps above failed.
            commandToBeExecuted.add(RCFileConstants.INSTALLER_SH);
        }

        // Build and execute the process
        ProcessBuilder probuilder = new ProcessBuilder(commandToBeExecuted);
        // Relative paths inside the script resolve against outputDir.
        probuilder.directory(new File(outputDir));

        // Detach the process by redirecting IO to files instead of Java pipes
        probuilder.redirectOutput(new File(logFilePath));
        probuilder.redirectError(new File(errFilePath));

        // start() returns immediately; the process is not waited for
        probuilder.start();

        logger.info("Detached script process started successfully.");
    }

    private void unzipUpgradePack(String zipFilePath, String destDir, List<String> allowed_Files) throws IOException {
        // Hands extraction to ZipHandler, passing the platform's allowed-file list through
        // unchanged.
        ZipHandler.getInstance().unZipFiles(new File(zipFilePath), new File(destDir), RCFileConstants.DEPLOY_DIR, allowed_Files);
    }

    /**
     * Update the ISS file for silent installation.
     *
     */
    private void updateSilentInstallationFile(String outputDir) throws IOException {
        // Both branches read installer.properties, which updateInstallerProperties has already
        // rewritten, and write the filled result to a fixed output file.
        if (isWindows) {
            File propertiesFile = new File(outputDir, "installer.properties");
            File rcTemplateFile = null;
            File issFile = new File(outputDir, "setup.iss");
            // NFG/DPI/SPD sensors use their own ISS template
            if (RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isSPD){
                // The template is chosen by the sensor flags: setup_NPS.iss when any of isDPI,
                // isNFG or isSPD is set, otherwise setup_Poller.iss.
                rcTemplateFile  = new File(outputDir, "setup_NPS.iss");
            } else {
                rcTemplateFile  = new File(outputDir, "setup_Poller.iss");
            }
            if (rcTemplateFile == null) {
                Logger.getLogger("rcout").log(Level.SEVERE, "setup.iss file not found in ZIP.");
                throw new IOException("setup.iss file not found in ZIP.");
            }
            // The template's existence is not checked here; a missing file fails inside
            // constructWindowsInstallerFile as a wrapped IOException.
            constructWindowsInstallerFile(rcTemplateFile.getPath(),propertiesFile.getPath(), issFile.getPath());
        }
        else {
            File install_config = new File(outputDir, "installer_template.properties");
            File propertiesFile = new File(outputDir, "installer.properties");

            // Fills installer_template.properties from installer.properties and writes
            // installer_config.properties in outputDir.
            constructLinuxInstallerFile(install_config.getPath(),propertiesFile.getPath(), outputDir+File.separator+"installer_config.properties");
            Logger.getLogger("rcout").log(Level.INFO, "No need to rename ISS file for non-Windows systems.");
        }
    }

    /**
     * Collects the values that must replace or extend the shipped installer.properties, then
     * delegates the file rewrite to the two-argument overload.
     */
    private void updateInstallerProperties(String outputDir) throws IOException {
        Map<String, String> updates = new HashMap<>();

        // Generate updated properties with the latest values
        updates.put("liteProbeAuthKey", RemoteCollectorUtil.getRCProp().getProperty("UNIQUE_ID"));
        updates.put("isProxyConfigured", RCProxyHandler.getInstance().isProxyEnabled() ? "Y" : "N");

        boolean needNetworkAdapter = RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isSPD;

        //Setting the sensor type for license
        if (RemoteCollectorUtil.isNFG) {
            // The flags are tested in order, so isNFG wins when several are set. NFG gives 0, DPI
            // 1, SPD 2, and no flag gives 3.
            updates.put("sensorType", "0");
        } else if (RemoteCollectorUtil.isDPI) {
            updates.put("sensorType", "1");
        } else if (RemoteCollectorUtil.isSPD) {
            updates.put("sensorType", "2");
        } else {
            updates.put("sensorType", "3");
        }

        if (RCProxyHandler.getInstance().isProxyEnabled()) {
            // A missing PROXY_PASSWORD gives null, which removes the proxyPassword line during the
            // rewrite.
            updates.put("proxyPassword", RemoteCollectorUtil.getRCProp().getProperty("PROXY_PASSWORD"));
        } else {
            // Without a proxy, the value written is the three characters quote, space, quote.
            updates.put("proxyPassword", "' '");
        }

        if (isWindows && needNetworkAdapter) {
            String fullNetworkAdapter = RemoteCollectorUtil.getRCProp().getProperty("ETHERNET_FULL");
            // Split the full adapter string into name and description
            String[] parts = fullNetworkAdapter.split(",");
            if (parts.length == 2) {
                String adapterInfo = parts[0].trim();
                updates.put("NetworkAdapter", adapterInfo);
            }

        }

        // The default makes this value never null, so the key is always written.
        updates.put("ETHERNET_SELECTED", RemoteCollectorUtil.getRCProp().getProperty("ETHERNET_SELECTED", "0")); // Default to 0 if not set

        // Installation location; a PacketSensor path is mapped to the RemoteCollector directory
        String installationLocation = new File(RCFileConstants.rootDir).getCanonicalPath();
        Logger.getLogger("rcout").log(Level.INFO, "Installation Location is being set to: " + installationLocation);
        // Everything from the last "PacketSensor" onward is replaced: "/opt/PacketSensor/bin"
        // becomes "/opt/RemoteCollector", dropping "/bin".
        int lastIndex = installationLocation.lastIndexOf("PacketSensor");
        if(lastIndex!=-1){
            installationLocation = installationLocation.substring(0, lastIndex) + "RemoteCollector";
            Logger.getLogger("rcout").log(Level.INFO, "Installation Location modified to: " + installationLocation);
        }
        updates.put("installationLocation", installationLocation);

        // The primary server's name and port are used only when both flags are true; otherwise the
        // standby values are written.
        if (ServerSessionHandler.main_server_status && ServerSessionHandler.connected_with_primary) {
            updates.put("opmServerName", ObjectHolder.getServerCommAPI().getMsServerName());
            updates.put("opmServerPort", String.valueOf(ObjectHolder.getServerCommAPI().getMsServerPort()));
        } else {
            updates.put("opmServerName", ObjectHolder.getServerCommAPI().getMsStandbyServerName());
            updates.put("opmServerPort", String.valueOf(ObjectHolder.getServerCommAPI().getMsStandbyServerPort()));
        }

        // Update the installer.properties file
        updateInstallerProperties(outputDir, updates);
    }

    private void updateInstallerProperties(String outputDir, Map<String, String> updates) throws IOException {
        // Ensure installer.properties file exists
        File propertiesFile = new File(outputDir, "installer.properties");
        // A missing file is only logged and the upgrade continues; the template step that follows
        // then fails when it opens installer.properties.
        if (!propertiesFile.exists()) {
            Logger.getLogger("rcout").log(Level.SEVERE, "installer.properties file not found in ZIP.");
            return;
        }

        Logger.getLogger("rcout").log(Level.INFO, "Updating installer.properties file.");
        List<String> lines = new ArrayList<>();
        Set<String> updatedKeys = new HashSet<>();

        // The file is read with the platform default charset, and lines are kept in order so
        // comments and unrelated keys survive the rewrite.
        try (BufferedReader reader = new BufferedReader(new FileReader(propertiesFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();
                boolean keyMatched = false;
                for (String key : updates.keySet()) {
                    // Only lines whose trimmed text starts with exactly key= match. "key = v" or
                    // "key:v" are not recognised, so the key is appended again below. A matched
                    // line is rewritten without indentation, and its value is written raw, with no
                    // escaping.
                    if (trimmedLine.startsWith(key + "=")) {
                        String value = updates.get(key);
                        // A null update value removes the matched line. Every duplicate line for a
                        // key is replaced, because updatedKeys is a set.
                        if (value != null) {
                            lines.add(key + "=" + value);
                            updatedKeys.add(key);
                        }
                        keyMatched = true;
                        break;
                    }
                }
                if (!keyMatched) {
                    lines.add(line);
                }
            }
        }

        // Keys not found in the file are appended at the end in HashMap iteration order, which is
        // unspecified.
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            if (!updatedKeys.contains(entry.getKey()) && entry.getValue() != null) {
                lines.add(entry.getKey() + "=" + entry.getValue());
            }
        }

        // FileWriter truncates the file and writes it back in full with the platform default
        // charset.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(propertiesFile))) {
            for (String updatedLine : lines) {
                writer.write(updatedLine);
                writer.newLine();
            }
        }

        Logger.getLogger("rcout").log(Level.INFO, "installer.properties updated successfully.");
    }


    @Override
    public DataContainer processOnDemandData(DataContainer object) throws Exception {
        return null;
    }

    @Override
    public int getModuleID() {
        return 0;
    }

    @Override
    public void shutDown() {
    }

    /**
     * Constructs the installer file for Linux by replacing property names in the template file
     * with values from the dynamic properties file and writing the result to the output file.
     *
     * @param templateFilePath Path to the template file.
     * @param dynamicPropsPath Path to the dynamic properties file containing key=value pairs.
     * @param outputFilePath   Path where the updated file will be saved.
     * @throws IOException If an I/O error occurs during file operations.
     */
    private void constructLinuxInstallerFile(String templateFilePath, String dynamicPropsPath, String outputFilePath) throws IOException {
        // Load dynamic properties from the dynamic properties file
        Properties dynamicProps = new Properties();
        try (FileInputStream propStream = new FileInputStream(dynamicPropsPath)) {
            // Properties.load applies escape handling, so backslashes in values are treated as
            // escapes here, unlike the Windows parser below.
            dynamicProps.load(propStream);
        }

        // Read the template file and process each line
        List<String> outputLines = new ArrayList<>();
        List<String> templateLines = Files.readAllLines(Paths.get(templateFilePath));

        // Each line takes the first matching branch: it contains installationLocation, starts with
        // PROTOCOL, starts with ETHERNET_VALUE, or otherwise gets general key substitution. Lines
        // in the first three branches get no other key replaced.
        for (String line : templateLines) {
            String updatedLine = line;

            // Replace installationLocation with the actual installation location

            if (line.contains("installationLocation")) {
                String installationLocation = dynamicProps.getProperty("installationLocation");
                Logger.getLogger("rcout").log(Level.INFO, "Installation Location is being set :: " + installationLocation);
                Logger.getLogger("rcout").log(Level.INFO, "Installation Location is being set to: " + installationLocation);
                int lastIndex = installationLocation.lastIndexOf("PacketSensor");
                if(lastIndex!=-1){
                    installationLocation = installationLocation.substring(0, lastIndex) + "RemoteCollector";
                    Logger.getLogger("rcout").log(Level.INFO, "Installation Location modified to: " + installationLocation);
                }
                updatedLine = updatedLine.replace("installationLocation", installationLocation);
            } else if (line.startsWith("PROTOCOL")) {
                if(RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isSPD){
                    // The Java literal is PROTOCOL= followed by four backslash-escaped empty
                    // quoted fields. Each sensor fills one field: DPI the second, SPD the third,
                    // NFG the fourth, and the poller the first. A line that differs from this
                    // exact text is left unchanged.
                    String templateProtocol = "PROTOCOL=\\\"\\\",\\\"\\\",\\\"\\\",\\\"\\\"";
                    if (RemoteCollectorUtil.isNFG) {
                        Logger.getLogger("rcout").log(Level.INFO, "NFG is true");
                        updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"\\\",\\\"\\\",\\\"\\\",\\\"NetFlow Generator\\\"");
                    } else if (RemoteCollectorUtil.isDPI) {
                        Logger.getLogger("rcout").log(Level.INFO, "DPI is true");
                        updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"\\\",\\\"DPI Engine\\\",\\\"\\\",\\\"\\\"");
                    } else if (RemoteCollectorUtil.isSPD) {
                        Logger.getLogger("rcout").log(Level.INFO, "SPD is true");
                        updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"\\\",\\\"\\\",\\\"NetSpeed Tracker\\\",\\\"\\\"");
                    }
                }
                else{
                    Logger.getLogger("rcout").log(Level.INFO, "Mini Poller is true");
                    String templateProtocol = "PROTOCOL=\\\"\\\",\\\"\\\",\\\"\\\",\\\"\\\"";
                    updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"Mini Poller\\\",\\\"\\\",\\\"\\\",\\\"\\\"");
                }
            } else if (line.startsWith("ETHERNET_VALUE")) {
                if(RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isSPD){
                    Logger.getLogger("rcout").log(Level.INFO, "Ethernet Value is being set for NFG/DPI/SPD");
                    String ethernetValue = dynamicProps.getProperty("ETHERNET_SELECTED");
                    // Only an empty value reaches this default, because the updater always writes
                    // ETHERNET_SELECTED with a default of "0". For example, 2 gives
                    // ETHERNET_VALUE=\"2\".
                    if (ethernetValue == null || ethernetValue.isEmpty()) {
                        ethernetValue = "1"; // Default value if not found
                    }
                    updatedLine = "ETHERNET_VALUE=\\\""+ethernetValue+"\\\"";
                }
                else{
                    Logger.getLogger("rcout").log(Level.INFO, "Ethernet Value is being set for Mini Poller");
                    // For the poller the line is blanked rather than removed, so the output keeps
                    // the same line count.
                    updatedLine = "";
                }

            }else {
                // Replace all keys in the template file with values from dynamicProps
                for (String key : dynamicProps.stringPropertyNames()) {
                    String value = dynamicProps.getProperty(key);
                    // This is plain substring replacement in unspecified key order. Any occurrence
                    // of a key inside other text is replaced too, and when one key contains
                    // another the result depends on which is replaced first.
                    updatedLine = updatedLine.replace(key, value);
                }

            }
            outputLines.add(updatedLine);
        }

        // Write the updated lines to the output file
        Files.write(Paths.get(outputFilePath), outputLines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        Logger.getLogger("rcout").log(Level.INFO, "File updated successfully at: " + outputFilePath);
    }
    /**
     * Parses installer.properties by hand: each line is split at its first '=' (or at ':' if there
     * is none) and the key and value are trimmed, with no escape handling. So
     * "installationLocation=C:\RC" keeps its backslash, and a line containing both delimiters
     * always splits at '='.
     */
    private void constructWindowsInstallerFile(String templateFilePath, String dynamicPropsPath, String outputFilePath) throws IOException {
        Properties dynamicProps = new Properties();
        try (BufferedReader reader = new BufferedReader(new FileReader(dynamicPropsPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # or ! are skipped, and lines with neither
                // delimiter are ignored.
                if (line.trim().isEmpty() || line.trim().startsWith("#") || line.trim().startsWith("!")) {
                    continue; // Skip empty lines and comments
                }
                int delimiterPos = line.indexOf('=');
                if (delimiterPos < 0) {
                    delimiterPos = line.indexOf(':');
                }
                if (delimiterPos < 0) {
                    continue; // Skip lines that don't have a delimiter
                }

                String key = line.substring(0, delimiterPos).trim();
                String value = line.substring(delimiterPos + 1).trim();

                dynamicProps.setProperty(key, value);
            }
        }

        // Read the template and replace !key! placeholders
        try {
            String content = new String(Files.readAllBytes(Paths.get(templateFilePath)), StandardCharsets.UTF_8);
            for (String key : dynamicProps.stringPropertyNames()) {
                // Only !key! tokens are replaced; for example, !opmServerPort! becomes the port
                // string. Placeholders with no matching key remain in the output.
                String placeholder = "!" + key + "!";
                String value = dynamicProps.getProperty(key);
                content = content.replace(placeholder, value);
            }
            // Files.write with no options creates or truncates setup.iss, replacing the output of
            // any earlier run.
            Files.write(Paths.get(outputFilePath), content.getBytes(StandardCharsets.UTF_8));
            Logger.getLogger("rcout").log(Level.INFO, "Placeholders replaced successfully. Output written to " + outputFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            // The stack trace goes to standard error, and the exception is rethrown wrapped so the
            // upgrade fails through processData's catch.
            throw new IOException("Error processing files: " + e.getMessage(), e);
        }

        Logger.getLogger("rcout").log(Level.INFO, "File updated successfully at: " + outputFilePath);
    }
}
