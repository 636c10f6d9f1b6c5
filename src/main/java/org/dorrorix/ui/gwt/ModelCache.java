package org.dorrorix.ui.gwt;

import java.util.List;

import org.dorrorix.model.EIClass;

/**
 * What a GWT page keeps of the model once read: the classes whose instances are embedded.
 */
public final class ModelCache {

    private static final ModelCache INSTANCE = new ModelCache();

    private List<EIClass> embeddedClasses;

    public static ModelCache getInstance() {
        return INSTANCE;
    }

    /** Null until read. */
    public List<EIClass> getEmbeddedClasses() {
        return embeddedClasses;
    }

    public void setEmbeddedClassList(List<EIClass> embeddedClasses) {
        this.embeddedClasses = embeddedClasses;
    }
}
