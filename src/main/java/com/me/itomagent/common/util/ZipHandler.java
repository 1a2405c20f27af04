/*
 * Runs an external 7-Zip binary to extract an archive into a folder, optionally limited to named
 * entries. A non-zero exit code or an interrupt becomes an IOException that carries the tool's
 * output. The singleton holds no state, so the shared instance only saves allocations. Callers
 * must pass the folder that holds the binary named for the current OS.
 */
package com.me.itomagent.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZipHandler {

    private static ZipHandler instance = null;

    public static synchronized ZipHandler getInstance() {
        if (instance == null) {
            instance = new ZipHandler();
        }
        return instance;
    }

    /**
     * Extracts the zip into destDir with the platform's 7-Zip binary held in sevenZipDir. Only the
     * allowed names are extracted; a null list extracts everything.
     */
    public void unZipFiles(File zip, File destDir, String sevenZipDir, List<String> allowedFiles) throws IOException {
        // The binary is chosen by whether os.name contains "win": "Windows 10" picks 7za.exe and
        // "Linux" picks 7zzs. If that file is not in sevenZipDir, start() throws IOException.
        String binary = System.getProperty("os.name").toLowerCase().contains("win") ? "7za.exe" : "7zzs";
        List<String> command = new ArrayList<>();
        command.add(new File(sevenZipDir, binary).getPath());
        command.add("x");
        command.add(zip.getPath());
        // "-o" and the path form one argument with no space between them. "-y" answers yes to
        // every prompt, so the child never waits for input.
        command.add("-o" + destDir.getPath());
        command.add("-y");
        if (allowedFiles != null) {
            command.addAll(allowedFiles);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stderr is merged into stdout above, so this single read drains both. Reading everything
        // before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an IOException, so
            // callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while extracting " + zip, e);
        }
        Logger.getLogger("rcout").log(Level.INFO, "ZipHandler : 7-Zip output : " + output);
        if (exitCode != 0) {
            throw new IOException("7-Zip failed with exit code " + exitCode + " : " + output);
        }
    }
}
