package org.dorrorix.services.nodeinfo;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;

/**
 * This node's own configuration: its node, its institution, and the global institution whose
 * shared resources every node may use.
 */
public interface LocalNodeInterface {

    NodeConfig getLocalNodeConfig();

    /** The first institution of the local node. */
    InstitutionConfig getLocalInstitution();

    /** The first institution of the global node. */
    InstitutionConfig getGlobalInstitution();
}
