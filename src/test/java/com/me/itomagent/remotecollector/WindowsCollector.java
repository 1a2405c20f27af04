package com.me.itomagent.remotecollector;

import com.me.itomagent.remotecollector.startup.fw.RemoteCollectorStarter;

import java.net.ServerSocket;

/**
 * Starts the collector as on Windows. On JDK 17 -Dos.name="Windows 10" stops the JDK's process and
 * socket support from loading on Linux, so os.name is set once both are loaded, before the collector reads it.
 */
public class WindowsCollector {

    public static void main(String[] args) throws Exception {
        new ProcessBuilder("true").start().waitFor();
        new ServerSocket(0).close();
        // Set before main, so every later os.name read, ZipHandler's included, sees Windows.
        System.setProperty("os.name", "Windows 10");
        RemoteCollectorStarter.main(args);
    }
}
