/*
 * Test helpers that lay out a collector root on disk: text files, a key pair with its certificate
 * in a trust store, a deploy zip optionally signed with jarsigner, and a lookup of the 7-Zip
 * executable. Call trust before calling pack with signed set to true, because pack signs with the
 * signer.jks that trust creates. Each external tool runs through run, which fails the test with
 * the tool's output when the exit code is not zero.
 */
package com.me.itomagent.remotecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds what the upgrade jobs need in a collector root: keys, packs and the 7-Zip binary. */
final class TestPacks {

    /**
     * keytool and jarsigner come from the JDK running the tests, so they need not be on PATH.
     */
    private static final String JDK_BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;

    static void write(Path file, String text) throws IOException {
        // Creates parent folders so callers can write deep paths into an empty root.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A signing key in root/signer.jks whose certificate is trusted in root/conf/patch.keystore. */
    static void trust(Path root) throws Exception {
        Files.createDirectories(root.resolve("conf"));
        String store = root.resolve("signer.jks").toString();
        // Generates an RSA key pair under the alias "signer" in root/signer.jks.
        run(JDK_BIN + "keytool", "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=signer",
                "-keystore", store, "-storepass", "secret", "-keypass", "secret");
        run(JDK_BIN + "keytool", "-exportcert", "-alias", "signer", "-keystore", store, "-storepass", "secret",
                "-file", root.resolve("signer.cer").toString());
        // Imports only the exported certificate into a separate JKS store under conf. The root
        // then holds the signing key and a store that trusts its certificate.
        run(JDK_BIN + "keytool", "-importcert", "-noprompt", "-alias", "signer", "-file", root.resolve("signer.cer").toString(),
                "-keystore", root.resolve("conf/patch.keystore").toString(), "-storetype", "JKS", "-storepass", "secret");
    }

    /** root/deploy/deployer.zip holding the entries, signed with the key that trust() made. */
    static void pack(Path root, Map<String, String> entries, boolean signed) throws Exception {
        Path zip = root.resolve("deploy/deployer.zip");
        Files.createDirectories(zip.getParent());
        // Entries are written in the map's iteration order, which Map.of does not fix, so entry
        // order in the zip may vary between runs.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        if (signed) {
            // jarsigner signs the zip in place, adding its META-INF manifest and signature entries
            // to the archive.
            run(JDK_BIN + "jarsigner", "-keystore", root.resolve("signer.jks").toString(), "-storepass", "secret",
                    zip.toString(), "signer");
        }
    }

    /** The 7zz found on PATH. */
    static Path sevenZip() {
        // The first PATH folder that holds an executable named 7zz wins.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, "7zz"))) {
                return Paths.get(dir, "7zz");
            }
        }
        throw new IllegalStateException("7zz is not on PATH: install Debian's 7zip");
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read before waitFor so the child cannot block on a full pipe, and it is
        // shown as the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }
}
