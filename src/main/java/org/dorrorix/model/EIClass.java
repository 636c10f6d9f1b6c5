package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An ontology class: its entity, its definition, whether it has subclasses and whether it was
 * inferred. Two classes are equal when their entities are.
 */
public class EIClass implements IsSerializable {

    /** No class: the null entity, no subclasses. */
    public static final EIClass NULL_CLASS = new EIClass();

    private EIEntity entity = EIEntity.NULL_ENTITY;
    private boolean hasSubClass;
    private boolean inferred;
    private String definition = "";

    public EIClass() {
    }

    public EIClass(EIEntity entity, boolean hasSubClass, boolean inferred) {
        this.entity = entity;
        this.hasSubClass = hasSubClass;
        this.inferred = inferred;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public boolean hasSubClass() {
        return hasSubClass;
    }

    public boolean isInferred() {
        return inferred;
    }

    /** The class's definition from the ontology; "" when it has none. */
    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EIClass)) {
            return false;
        }
        return entity.equals(((EIClass) other).entity);
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }
}
