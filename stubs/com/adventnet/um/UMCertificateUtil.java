/*
 * STAND-IN: the maker's certificate library cannot be had, so this small replacement does its one
 * called job for real with the JDK: it verifies a signed pack against conf/patch.keystore.
 */
package com.adventnet.um;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMCertificateUtil {

    private static UMCertificateUtil instance = null;

    public static synchronized UMCertificateUtil getInstance() {
        if (instance == null) {
            instance = new UMCertificateUtil();
        }
        return instance;
    }

    /**
     * True only when every entry of the pack outside META-INF/ is signed, verifies when read, and
     * was signed by a certificate held in conf/patch.keystore (trusted certificates, no password).
     */
    public boolean verifyPatchFromKeyStore(String path) {
        try (FileInputStream in = new FileInputStream(System.getProperty("user.dir") + "/conf/patch.keystore");
             JarFile jar = new JarFile(path, true)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, null);
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream entryIn = jar.getInputStream(entry)) {
                    entryIn.readAllBytes(); // a tampered entry throws SecurityException here
                }
                if (!isTrusted(entry.getCodeSigners(), keyStore)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "UMCertificateUtil : Pack not verified : " + e, e);
            return false;
        }
    }

    private boolean isTrusted(CodeSigner[] signers, KeyStore keyStore) throws Exception {
        if (signers != null) {
            for (CodeSigner signer : signers) {
                if (keyStore.getCertificateAlias(signer.getSignerCertPath().getCertificates().get(0)) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
