package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.HashSet;
import java.util.Set;

/**
 * An ontology property as a form shows it: its entity, its definition (the tooltip), its value
 * restriction (set when a value is required) and the URIs of its annotations, such as the property
 * groups in {@link EIOntConstants}.
 */
public class EIProperty implements IsSerializable {

    private EIEntity entity = EIEntity.NULL_ENTITY;
    private String definition = "";
    private String valueRestriction;
    private Set<String> annotations = new HashSet<String>();

    public EIProperty() {
    }

    public EIProperty(EIEntity entity, String definition) {
        this.entity = entity;
        this.definition = definition;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public String getDefinition() {
        return definition;
    }

    /** Null when the property has no restriction, that is when a value is not required. */
    public String getValueRestriction() {
        return valueRestriction;
    }

    /** Never null; empty when the property has no annotations. */
    public Set<String> getAnnotations() {
        return annotations;
    }
}
