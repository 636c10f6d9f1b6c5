package org.dorrorix.ui.gwt.widgets;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;

/**
 * Writes a widget's values, given as strings, into one kind of property of an instance.
 */
public interface OldValueHandler {

    /** Removes oldValue from the property, then adds newValue unless it is null. */
    void replaceValue(EIInstance instance, EIEntity property, String oldValue, String newValue);

    void addValue(EIInstance instance, EIEntity property, String value);
}
