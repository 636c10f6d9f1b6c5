package org.dorrorix.services;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.model.EIEntity;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;

/**
 * The institution that this node's searches and providers answer for: the local node's institution.
 */
public class InstitutionRegistry {

    private final LocalNodeInterface localNode;

    public InstitutionRegistry(LocalNodeInterface localNode) {
        this.localNode = localNode;
    }

    /** The local institution's URI and label. */
    public EIEntity getInstitution() {
        InstitutionConfig institution = localNode.getLocalInstitution();
        return EIEntity.create(institution.getInstitutionURI(), institution.getLabel());
    }
}
