package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A preview of the instance that an object property value points to, as the edit form shows it
 * before the value is opened.
 */
public class EIInstancePreview implements IsSerializable {

    private EIInstance instance = EIInstance.NULL_INSTANCE;

    public EIInstancePreview() {
    }

    public EIInstancePreview(EIInstance instance) {
        this.instance = instance;
    }

    /** The instance shown: its label, type and property values. */
    public EIInstance getInstance() {
        return instance;
    }
}
