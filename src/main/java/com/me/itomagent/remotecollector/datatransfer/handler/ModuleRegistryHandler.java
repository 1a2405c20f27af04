/*
 * Routes received containers to processors by module ID through a static concurrent map, so
 * registration and dispatch may run on different threads. A later registration under the same ID
 * replaces the earlier processor. Unknown IDs and processor exceptions are only logged. The
 * Properties returned by processData are discarded.
 */
package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleRegistryHandler {

    private static final Map<Integer, ModuleDataProcessorIfc> processors = new ConcurrentHashMap<>();

    public static void registerForProcessing(int moduleID, ModuleDataProcessorIfc processor) {
        processors.put(moduleID, processor);
    }

    /** Hands a received container to the processor registered under its module ID. */
    public static void processData(DataContainer container) {
        ModuleDataProcessorIfc processor = processors.get(container.getModuleID());
        if (processor == null) {
            Logger.getLogger("rcout").log(Level.SEVERE, "ModuleRegistryHandler : No processor registered for module " + container.getModuleID());
            return;
        }
        try {
            // Catching Exception keeps one failing module from aborting the poll loop, which calls
            // this method for each container in turn.
            processor.processData(container);
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "ModuleRegistryHandler : Exception in module " + container.getModuleID() + " : " + e.getMessage(), e);
        }
    }
}
