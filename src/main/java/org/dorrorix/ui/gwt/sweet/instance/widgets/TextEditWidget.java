/*
 * Keeps one datatype property value of an instance in step with a text box. Each change takes the
 * last written string out of the property's value set, then adds the new string unless it is
 * empty. The inherited oldValue holds that string for the change handler, removeValue and
 * hasOldValue.
 */
package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.user.client.ui.TextBox;

import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.ui.gwt.widgets.EditWidget;

/**
 * Text box editor of one value of a datatype property.
 */
public class TextEditWidget extends EditWidget {

    private final String propertyDefinition;
    private final boolean isRequired;
    private final TextBox text = new TextBox();

    public TextEditWidget(EIInstance instance, EIEntity propertyEntity, String propertyDefinition, boolean isRequired, String value) {
        super(instance, propertyEntity, propertyDefinition, isRequired);
        this.propertyDefinition = propertyDefinition;
        this.isRequired = isRequired;
        // Seeding oldValue with the shown value lets the first edit replace it instead of leaving
        // it beside the new one.
        oldValue = value;
        text.setValue(value);
        text.setStyleName("formText");
        text.addValueChangeHandler(event -> {
            removeOldValue();
            oldValue = event.getValue();
            if (hasOldValue()) {
                eiInstance.addDatattypeProperty(propertyEntity, oldValue);
            }
        });
        widgetPanel.add(text);
    }

    private void removeOldValue() {
        Set<String> values = eiInstance.getDatatypeProperty(propertyEntity);
        // The key is dropped only when this widget's string was really removed and was the last
        // one. For example, {"a"} edited to "b" empties and drops it, then the handler adds "b".
        if (values != null && values.remove(oldValue) && values.isEmpty()) {
            eiInstance.getDatatypeProperties().remove(propertyEntity);
        }
    }

    @Override
    public void removeValue() {
        removeOldValue();
        oldValue = null;
        text.setValue("");
    }

    @Override
    public boolean hasWidgetValue() {
        return !text.getValue().isEmpty();
    }

    @Override
    public EditWidget duplicateBlank() {
        return new TextEditWidget(eiInstance, propertyEntity, propertyDefinition, isRequired, null);
    }
}
