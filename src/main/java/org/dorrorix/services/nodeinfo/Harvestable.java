package org.dorrorix.services.nodeinfo;

import java.util.List;

import org.dorrorix.common.util.nodeinfo.NodeConfig;

/**
 * A source of the nodes that a multi-source harvester harvests: each node gives the URL of its
 * repository and the institutions whose resources it holds.
 */
public interface Harvestable {

    /**
     * The nodes in service (see {@link org.dorrorix.common.util.nodeinfo.NodeStatus#isStatusGood}),
     * followed by the global node when includeGlobals is true.
     */
    List<NodeConfig> getNodesToHarvest(boolean includeGlobals);
}
