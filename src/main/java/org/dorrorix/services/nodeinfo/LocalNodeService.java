/*
 * Reads this node's file once, when constructed, and keeps two nodes from it: the first in its
 * node list as the local node, and its global node. The institution getters read from these two,
 * and the harvest list is built from them on each call.
 */
package org.dorrorix.services.nodeinfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.dorrorix.utilities.EIFileException;

/**
 * This node's own configuration, read from the file named by {@link EIAppsPropertyKeys#LOCAL_NODE_FILE}:
 * a file in the registry's form holding the local node and the global node.
 */
public class LocalNodeService implements LocalNodeInterface, Harvestable {

    private final NodeConfig localNode;
    private final NodeConfig globalNode;

    public LocalNodeService() throws EIFileException, JAXBException, EIAppsConfigurationException {
        String file = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration()
                .getConfigurationProperty(EIAppsPropertyKeys.LOCAL_NODE_FILE);
        if (file == null) {
            throw new EIFileException("The configuration names no " + EIAppsPropertyKeys.LOCAL_NODE_FILE);
        }
        NodeRegistry registry = NodeRegistry.read(file);
        // The local file holds only this node, so the first entry is it; an empty node list makes
        // get(0) throw, and construction fails.
        localNode = registry.getNodes().get(0);
        globalNode = registry.getGlobalNode();
    }

    @Override
    public NodeConfig getLocalNodeConfig() {
        return localNode;
    }

    @Override
    public InstitutionConfig getLocalInstitution() {
        // Only the first institution counts; any further institutions of the local node are
        // ignored here.
        return localNode.getInstitutions().get(0);
    }

    @Override
    public InstitutionConfig getGlobalInstitution() {
        return globalNode.getInstitutions().get(0);
    }

    @Override
    public List<NodeConfig> getNodesToHarvest(boolean includeGlobals) {
        List<NodeConfig> nodes = new ArrayList<NodeConfig>();
        // A local node not in service is left out, so the list holds nothing or only the global
        // node.
        if (NodeStatus.isStatusGood(localNode.getNodeStatus())) {
            nodes.add(localNode);
        }
        if (includeGlobals) {
            nodes.add(globalNode);
        }
        return nodes;
    }
}
