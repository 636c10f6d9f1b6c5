package org.dorrorix.ui.gwt.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import org.dorrorix.model.EIEntity;

/**
 * One property of an instance page: its label, whose tooltip is the property's definition, and
 * the widgets of its values.
 */
public class OntFieldLabelContentWidget extends Composite {

    private final FlowPanel content = new FlowPanel();

    public OntFieldLabelContentWidget(EIEntity property, String definition, boolean isRequired) {
        FlowPanel field = new FlowPanel();
        field.setStyleName("ontField");
        Label label = new Label(property.getLabel() + (isRequired ? " *" : ""));
        label.setStyleName("ontFieldLabel");
        if (definition != null && !definition.isEmpty()) {
            label.setTitle(definition);
        }
        content.setStyleName("ontFieldContent");
        field.add(label);
        field.add(content);
        initWidget(field);
    }

    /** Adds a value. */
    public void add(Widget value) {
        content.add(value);
    }
}
