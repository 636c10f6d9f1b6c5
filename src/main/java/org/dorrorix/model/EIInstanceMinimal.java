package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A short form of an instance for lists and pickers: its entity, its type, its lab (the resource
 * provider, or the null entity) and whether it is a global, commonly used resource. Two are equal
 * when their instance URIs are.
 */
public class EIInstanceMinimal implements IsSerializable {

    /** No instance: the "Choose from dropdown" placeholder of the pickers. */
    public static final EIInstanceMinimal NULL_INSTANCE = new EIInstanceMinimal();

    private EIEntity entity = EIEntity.NULL_ENTITY;
    private EIEntity instanceType = EIEntity.NULL_ENTITY;
    private EIEntity lab = EIEntity.NULL_ENTITY;
    private boolean global;

    public EIInstanceMinimal() {
    }

    /** An instance of the given type with no lab, not global. */
    public static EIInstanceMinimal create(EIEntity instanceType, EIEntity instanceEntity) {
        EIInstanceMinimal instance = new EIInstanceMinimal();
        instance.instanceType = instanceType == null ? EIEntity.NULL_ENTITY : instanceType;
        instance.entity = instanceEntity == null ? EIEntity.NULL_ENTITY : instanceEntity;
        return instance;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public EIURI getInstanceURI() {
        return entity.getURI();
    }

    public String getInstanceLabel() {
        return entity.getLabel();
    }

    public EIEntity getInstanceType() {
        return instanceType;
    }

    /** The resource provider; the null entity when there is none. */
    public EIEntity getLab() {
        return lab;
    }

    public boolean isGlobal() {
        return global;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EIInstanceMinimal)) {
            return false;
        }
        return entity.equals(((EIInstanceMinimal) other).entity);
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }
}
