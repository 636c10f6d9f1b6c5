/*
 * Holds one shared handler for datatype properties, handed out by getDatatypeOldValueHandler. The
 * handler keeps no state of its own, so every caller can use the same object.
 */
package org.dorrorix.ui.gwt.widgets;

import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;

/**
 * The {@link OldValueHandler}s of the kinds of property.
 */
public final class OldValueHandlerFactory {

    private static final OldValueHandler DATATYPE = new OldValueHandler() {
        public void replaceValue(EIInstance instance, EIEntity property, String oldValue, String newValue) {
            Set<String> values = instance.getDatatypeProperty(property);
            // When the instance has no value set for the property, only the add step runs.
            // Removing a string that is not in the set changes nothing.
            if (values != null) {
                values.remove(oldValue);
            }
            if (newValue != null) {
                addValue(instance, property, newValue);
            }
        }

        public void addValue(EIInstance instance, EIEntity property, String value) {
            instance.addDatattypeProperty(property, value);
        }
    };

    private OldValueHandlerFactory() {
    }

    /** The handler of datatype (literal) properties. */
    public static OldValueHandler getDatatypeOldValueHandler() {
        return DATATYPE;
    }
}
