package org.dorrorix.services.nodeinfo;

import java.util.List;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;

/**
 * The registry of all nodes of the network, as central search reads it.
 */
public interface NodeRegistryInterface {

    /** Every node but the global one, in the order of the registry file. */
    List<NodeConfig> getNodeConfigs();

    NodeConfig getGlobalNodeConfig();

    /** The institutions of the nodes in service. */
    List<InstitutionConfig> getInstitutionConfigs();

    List<InstitutionGroupConfig> getInstitutionGroupConfigs();
}
