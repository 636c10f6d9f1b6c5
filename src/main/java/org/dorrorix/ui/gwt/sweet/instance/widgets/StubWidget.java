package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;

/**
 * The name of a new instance (a stub) of a property's range, made as the property's value and
 * created when the instance edited is saved.
 */
public class StubWidget extends Composite {

    private final EIInstance instance;

    public StubWidget(final EIInstance instance, EIEntity propertyEntity, EIClass range, String definition, boolean isRequired) {
        this.instance = instance;
        FlowPanel panel = new FlowPanel();
        initWidget(panel);
        panel.setStyleName("StubWidget");
        Label label = new Label("Name of the new " + range.getEntity().getLabel() + (isRequired ? " *" : ""));
        label.setTitle(definition);
        panel.add(label);
        TextBox name = new TextBox();
        name.addValueChangeHandler(event -> instance.getEntity().setLabel(event.getValue()));
        panel.add(name);
    }

    public EIInstance getEIInstance() {
        return instance;
    }
}
