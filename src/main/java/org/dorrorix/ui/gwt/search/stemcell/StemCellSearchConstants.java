package org.dorrorix.ui.gwt.search.stemcell;

import org.dorrorix.model.EIEntity;

/**
 * Constants of the stem cell search.
 */
public final class StemCellSearchConstants {

    /** The datatype property the service gives each found instance: the name of its institution. */
    public static final EIEntity institutionNameEntity =
            EIEntity.create("http://dorrorix.org/ontology/app#institutionName", "institution");

    private StemCellSearchConstants() {
    }
}
