/*
 * Recursively empties a folder but keeps the folder itself. A missing path or a plain file makes
 * listFiles return null, and the method then returns without doing anything. Entries that cannot
 * be deleted are logged and skipped.
 */
package com.me.itomagent.remotecollector.dataprocessors.file;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeFileHandler {

    /** Deletes everything inside the folder, sub-folders included, and keeps the folder. */
    public static void deleteAllFilesInFolder(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Sub-folders are emptied first because File.delete fails on a directory that
                // still has entries.
                deleteAllFilesInFolder(file.getPath());
            }
            if (!file.delete()) {
                Logger.getLogger("rcout").log(Level.WARNING, "UpgradeFileHandler : Cannot delete " + file);
            }
        }
    }
}
