package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A preview of the instance that an object property value points to, as the edit form shows it
 * before the value is opened.
 */
public class EIInstancePreview implements IsSerializable {

    public EIInstancePreview() {
    }
}
