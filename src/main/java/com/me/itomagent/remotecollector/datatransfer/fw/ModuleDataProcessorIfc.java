/*
 * Contract for module processors: each is registered with ModuleRegistryHandler under a module ID
 * and receives every container that carries that ID through processData.
 */
package com.me.itomagent.remotecollector.datatransfer.fw;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.Properties;

public interface ModuleDataProcessorIfc {

    Properties processData(DataContainer object) throws Exception;

    DataContainer processOnDemandData(DataContainer object) throws Exception;

    int getModuleID();

    void shutDown();
}
