/*
 * Background thread that polls the central server in a loop and dispatches every DataContainer in
 * the answer to ModuleRegistryHandler. It tries the primary first and the standby only when the
 * primary fails. The static flags record which server answered last, and other classes read
 * connected_with_primary to send status and logs to that same server. An answer must be a
 * Java-serialized ArrayList of DataContainer; unreadable answers are logged and the loop carries
 * on.
 */
package com.me.itomagent.remotecollector.datatransfer.sessions;

import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.fw.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The session with the central server: polls the primary, else the standby, every 5 seconds. */
public class ServerSessionHandler extends Thread {

    /**
     * Both flags stay false until the first successful poll. When neither server answers, they
     * keep their previous values.
     */
    public static boolean main_server_status = false;
    public static boolean connected_with_primary = false;
    private static ServerSessionHandler instance = null;

    public static synchronized ServerSessionHandler getInstance() {
        if (instance == null) {
            instance = new ServerSessionHandler();
        }
        return instance;
    }

    /**
     * The constructor is private, so getInstance yields the one thread object. Thread.start can be
     * called only once on it; a second call throws IllegalThreadStateException.
     */
    private ServerSessionHandler() {
        super("ServerSessionHandler");
    }

    @Override
    public void run() {
        while (true) {
            poll();
            try {
                // The sleep comes after each poll, so a poll's own duration adds to the 5-second
                // gap. An interrupt during the sleep ends the thread.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void poll() {
        byte[] answer;
        try {
            // The request body is empty; the answer carries the work to be done.
            answer = ObjectHolder.getServerCommAPI().post(true, "poll", new byte[0]);
            main_server_status = true;
            connected_with_primary = true;
        } catch (IOException e) {
            Logger.getLogger("rcout").log(Level.WARNING, "ServerSessionHandler : Primary server not reachable : " + e.getMessage());
            try {
                // The flags switch to false only once the standby has actually answered.
                answer = ObjectHolder.getServerCommAPI().post(false, "poll", new byte[0]);
                main_server_status = false;
                connected_with_primary = false;
            } catch (IOException ex) {
                Logger.getLogger("rcout").log(Level.SEVERE, "ServerSessionHandler : Standby server not reachable : " + ex.getMessage());
                // When both servers fail, nothing is dispatched for this cycle.
                return;
            }
        }
        // An empty answer makes the ObjectInputStream constructor throw EOFException, which is
        // logged below as unreadable.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(answer))) {
            // Containers are dispatched in list order on this thread, so a slow processor delays
            // the next poll.
            for (DataContainer container : (ArrayList<DataContainer>) in.readObject()) {
                ModuleRegistryHandler.processData(container);
            }
        } catch (IOException | ClassNotFoundException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "ServerSessionHandler : Unreadable answer : " + e.getMessage(), e);
        }
    }
}
