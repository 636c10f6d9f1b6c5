package org.dorrorix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A property whose values are resources, with the classes its values may belong to.
 */
public class EIObjectProperty extends EIProperty {

    private static final long serialVersionUID = 1L;

    private List<EIClass> rangeList = new ArrayList<EIClass>();

    public EIObjectProperty() {
    }

    public EIObjectProperty(EIEntity entity, String definition) {
        super(entity, definition);
    }

    /** Never null; empty when no range is known. */
    public List<EIClass> getRangeList() {
        return rangeList;
    }
}
