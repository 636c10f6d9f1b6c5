package org.dorrorix.ui.gwt.sweet.listener;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;

/**
 * Keeps the new instances (stubs) that an edit form makes for its values, to be created with the
 * instance edited.
 */
public interface NewInnerInstanceListener {

    void onInstanceAdded(EIInstance instance);

    void onInstanceRemoved(EIInstance instance);

    boolean isAddedInstanceEntity(EIEntity entity);

    /** The added instance of the entity, or null. */
    EIInstance getAddedInstance(EIEntity entity);
}
