/*
 * Checks that ZipHandler extracts a whole archive, nested folders included, when the file list is
 * null, and that a corrupt archive fails with an IOException whose message names that archive.
 */
package com.me.itomagent.remotecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.common.util.ZipHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipHandlerTest {

    @Test
    void nullListExtractsEverythingAndCorruptArchiveFails(@TempDir Path root) throws Exception {
        // The 7zzs binary goes into the same directory that is passed as the third unZipFiles
        // argument.
        Files.copy(TestPacks.sevenZip(), root.resolve("7zzs"));
        TestPacks.pack(root, Map.of("a.txt", "A", "sub/b.txt", "B"), false);
        Path out = root.resolve("out");

        // The nested sub/b.txt entry shows that subfolders are created under out.
        ZipHandler.getInstance().unZipFiles(root.resolve("deploy/deployer.zip").toFile(), out.toFile(), root.toString(), null);
        assertEquals("A", Files.readString(out.resolve("a.txt")));
        assertEquals("B", Files.readString(out.resolve("sub/b.txt")));

        // The text starts with the zip local-header signature, so it looks like a zip at first,
        // yet no valid archive follows.
        TestPacks.write(root.resolve("corrupt.zip"), "PK\3\4 not a zip");
        IOException e = assertThrows(IOException.class, () -> ZipHandler.getInstance()
                .unZipFiles(root.resolve("corrupt.zip").toFile(), out.toFile(), root.toString(), null));
        // The message is also the assertion message, so a failure shows what was thrown.
        assertTrue(e.getMessage().contains("corrupt.zip"), e.getMessage());
    }
}
