package org.dorrorix.ui.gwt.sweet;

import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;

/**
 * The resource provider of an instance: the laboratory its location property names.
 */
public final class ResourceProvider {

    private static final EIEntity LOCATION = EIEntity.create("http://dorrorix.org/ontology/ero#location", "location");

    private ResourceProvider() {
    }

    /** The first value of the instance's location property, or the null entity. */
    public static EIEntity getProperResourceProviderEntity(EIInstance instance) {
        Set<EIEntity> providers = instance.getObjectProperty(LOCATION);
        return providers == null || providers.isEmpty() ? EIEntity.NULL_ENTITY : providers.iterator().next();
    }
}
