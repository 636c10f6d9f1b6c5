package org.dorrorix.search.provider.lucene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * One change of a harvested resource: the resource and its type, its institution, the kind of
 * change (null for the resource as it now is; the URI of EIREPO isDeleted for a deleted one), the
 * lab that provides it, and the resources it names through its object properties.
 */
public class ResourceChangeEvent {

    private final EIEntity entity;
    private final EIEntity type;
    private final EIEntity institution;
    private final String changeId;
    private EIURI lab;
    private final Map<EIURI, List<EIURI>> objectProperties = new LinkedHashMap<EIURI, List<EIURI>>();

    public ResourceChangeEvent(EIEntity entity, EIEntity type, EIEntity institution, String changeId) {
        this.entity = entity;
        this.type = type;
        this.institution = institution;
        this.changeId = changeId;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public EIEntity getType() {
        return type;
    }

    public EIEntity getInstitution() {
        return institution;
    }

    public String getChangeId() {
        return changeId;
    }

    /** The lab providing the resource; null when none is named. */
    public EIURI getLab() {
        return lab;
    }

    public void setLab(EIURI lab) {
        this.lab = lab;
    }

    public void addObjectProperty(EIURI property, EIURI value) {
        List<EIURI> values = objectProperties.get(property);
        if (values == null) {
            values = new ArrayList<EIURI>();
            objectProperties.put(property, values);
        }
        values.add(value);
    }

    /** The object properties the resource has values of. */
    public Set<EIURI> getObjectProperties() {
        return objectProperties.keySet();
    }

    /** The resources the resource names through the property. */
    public List<EIURI> getObjectProperty(EIURI property) {
        return objectProperties.get(property);
    }

    @Override
    public String toString() {
        return entity + " a " + type + (changeId == null ? "" : " " + changeId);
    }
}
