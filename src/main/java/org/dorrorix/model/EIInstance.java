package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A resource with all its property values: datatype values are strings, object values are
 * entities. An object value may be an embedded instance, kept whole inside this one, or a stub.
 * Two instances are equal when their URIs are.
 */
public class EIInstance implements IsSerializable {

    /** No instance: the null entity and type. */
    public static final EIInstance NULL_INSTANCE = new EIInstance();

    private EIEntity entity = EIEntity.NULL_ENTITY;
    private EIEntity instanceType = EIEntity.NULL_ENTITY;
    private EIClass instanceClass;
    private EIClass rootSuperType;
    private boolean rootSuperTypeIsOwnClass;
    private boolean rootSuperTypeIsInferred;
    private EIEntity resourceProvider = EIEntity.NULL_ENTITY;
    private Map<EIEntity, Set<String>> datatypeProperties = new HashMap<EIEntity, Set<String>>();
    private Map<EIEntity, Set<EIEntity>> objectProperties = new HashMap<EIEntity, Set<EIEntity>>();
    // Embedded instances by their own entity, which is also an object value of this instance.
    private Map<EIEntity, EIInstance> embeddedInstances = new HashMap<EIEntity, EIInstance>();
    private boolean embedded;
    private boolean stub;
    // Object values that are stubs.
    private Set<EIEntity> stubs = new HashSet<EIEntity>();
    // The resources that link to this one.
    private List<EIInstanceMinimal> referencedBy = new ArrayList<EIInstanceMinimal>();

    public EIInstance() {
    }

    /** An instance of the given type. */
    public static EIInstance create(EIEntity instanceType, EIEntity instanceEntity) {
        EIInstance instance = new EIInstance();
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

    /** Null until the class is set. */
    public EIClass getInstanceClass() {
        return instanceClass;
    }

    public void setInstanceClass(EIClass instanceClass) {
        this.instanceClass = instanceClass;
    }

    /**
     * Sets the top class the instance is shown under, with whether that class is the instance's
     * own class and whether it was inferred.
     */
    public void setRootSuperType(EIClass rootSuperType, boolean isOwnClass, boolean isInferred) {
        this.rootSuperType = rootSuperType;
        this.rootSuperTypeIsOwnClass = isOwnClass;
        this.rootSuperTypeIsInferred = isInferred;
    }

    /**
     * Replaces the resource provider if its URI is oldProvider (any provider when oldProvider is
     * null); a null newProvider leaves the instance without one.
     */
    public void replaceResourceProvider(EIURI oldProvider, EIEntity newProvider) {
        if (oldProvider == null || oldProvider.equals(resourceProvider.getURI())) {
            resourceProvider = newProvider == null ? EIEntity.NULL_ENTITY : newProvider;
        }
    }

    public Map<EIEntity, Set<String>> getDatatypeProperties() {
        return datatypeProperties;
    }

    /** The values of the property, or null when it has none. */
    public Set<String> getDatatypeProperty(EIEntity property) {
        return datatypeProperties.get(property);
    }

    /** Adds one value to a datatype property (the name is spelled as its callers spell it). */
    public void addDatattypeProperty(EIEntity property, String value) {
        Set<String> values = datatypeProperties.get(property);
        if (values == null) {
            values = new HashSet<String>();
            datatypeProperties.put(property, values);
        }
        values.add(value);
    }

    public Map<EIEntity, Set<EIEntity>> getObjectProperties() {
        return objectProperties;
    }

    /** The values of the property, or null when it has none. */
    public Set<EIEntity> getObjectProperty(EIEntity property) {
        return objectProperties.get(property);
    }

    public void addObjectProperty(EIEntity property, EIEntity value) {
        Set<EIEntity> values = objectProperties.get(property);
        if (values == null) {
            values = new HashSet<EIEntity>();
            objectProperties.put(property, values);
        }
        values.add(value);
    }

    /**
     * Removes the value whose URI is oldValue from the property, then adds newValue unless it is
     * null.
     */
    public void replaceObjectPropertyValue(EIEntity property, EIURI oldValue, EIEntity newValue) {
        Set<EIEntity> values = objectProperties.get(property);
        if (values != null && oldValue != null) {
            Iterator<EIEntity> it = values.iterator();
            while (it.hasNext()) {
                EIEntity value = it.next();
                if (value.getURI().equals(oldValue)) {
                    it.remove();
                    embeddedInstances.remove(value);
                    stubs.remove(value);
                }
            }
            if (values.isEmpty()) {
                objectProperties.remove(property);
            }
        }
        if (newValue != null) {
            addObjectProperty(property, newValue);
        }
    }

    /** Removes every value of the property, then adds newValue unless it is null. */
    public void replaceObjectPropertyAllValues(EIEntity property, EIEntity newValue) {
        Set<EIEntity> values = objectProperties.remove(property);
        if (values != null) {
            for (EIEntity value : values) {
                embeddedInstances.remove(value);
                stubs.remove(value);
            }
        }
        if (newValue != null) {
            addObjectProperty(property, newValue);
        }
    }

    /** Adds the embedded instance's entity as a value of the property and keeps the instance. */
    public void addEmbeddedInstance(EIEntity property, EIInstance embeddedInstance) {
        addObjectProperty(property, embeddedInstance.getEntity());
        embeddedInstances.put(embeddedInstance.getEntity(), embeddedInstance);
    }

    /** The embedded instance whose entity is the given value, or null. */
    public EIInstance getEmbeddedInstance(EIEntity value) {
        return embeddedInstances.get(value);
    }

    /** True when a value of the property is an embedded instance. */
    public boolean isPropertyValueAnEmbeddedInstance(EIEntity property) {
        Set<EIEntity> values = objectProperties.get(property);
        if (values != null) {
            for (EIEntity value : values) {
                if (embeddedInstances.containsKey(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEmbeddedInstance() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /** True when this instance is itself a stub. */
    public boolean isStub() {
        return stub;
    }

    /** True when some object value of this instance is a stub. */
    public boolean hasStubs() {
        return !stubs.isEmpty();
    }

    public boolean isPropertyValueAStub(EIEntity property, EIEntity value) {
        Set<EIEntity> values = objectProperties.get(property);
        return values != null && values.contains(value) && stubs.contains(value);
    }

    /** The resources that link to this one, as set by the instance provider. */
    public List<EIInstanceMinimal> getReferencedBy() {
        return referencedBy;
    }

    public void setReferencedBy(List<EIInstanceMinimal> referencedBy) {
        this.referencedBy = referencedBy;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EIInstance)) {
            return false;
        }
        return entity.equals(((EIInstance) other).entity);
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }
}
