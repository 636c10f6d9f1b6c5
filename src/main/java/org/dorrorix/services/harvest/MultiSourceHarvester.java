package org.dorrorix.services.harvest;

import java.io.IOException;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.model.EIEntity;
import org.dorrorix.services.nodeinfo.Harvestable;
import org.dorrorix.services.repository.RepositoryHttpConfig;

/**
 * Harvests every node that a {@link Harvestable} names (the nodes in service, and the global node
 * when globals are included), each node's published resources as those of its first institution.
 * A node that fails is recorded and the others are still harvested.
 */
public class MultiSourceHarvester extends PollingDataHarvester {

    public static final String HARVEST_VIEW = "published-resources";

    private final Harvestable harvestable;
    private final boolean includeGlobals;

    public MultiSourceHarvester(EIEntity entity, Harvestable harvestable, boolean includeGlobals) {
        super(entity);
        this.harvestable = harvestable;
        this.includeGlobals = includeGlobals;
    }

    @Override
    protected void harvestSources() {
        for (NodeConfig node : harvestable.getNodesToHarvest(includeGlobals)) {
            InstitutionConfig institution = node.getInstitutions().get(0);
            EIEntity source = EIEntity.create(institution.getInstitutionURI(), institution.getLabel());
            SingleNodeStreamHarvester nodeHarvester = new SingleNodeStreamHarvester(source,
                    new RepositoryHttpConfig(node.getNodeUrlString()), null, false, null, null, HARVEST_VIEW, false);
            try {
                harvested(source, nodeHarvester.harvestResources());
            } catch (IOException e) {
                failed(source, e);
            }
        }
    }
}
