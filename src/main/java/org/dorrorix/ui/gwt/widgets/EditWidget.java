package org.dorrorix.ui.gwt.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;

/**
 * A widget that edits one property of an instance: the property's label (its definition as
 * tooltip) followed by the subclass's controls in {@link #widgetPanel}. The value the widget last
 * wrote is kept as a string in {@link #oldValue}, so it can be replaced.
 */
public abstract class EditWidget extends Composite {

    protected final FlowPanel widgetPanel = new FlowPanel();
    protected final Label label;
    protected final EIInstance eiInstance;
    protected final EIEntity propertyEntity;
    protected String oldValue;

    public EditWidget(EIInstance eiInstance, EIEntity propertyEntity, String propertyDefinition, boolean isRequired) {
        initWidget(widgetPanel);
        widgetPanel.setStyleName("formPanelRow");
        this.eiInstance = eiInstance;
        this.propertyEntity = propertyEntity;
        label = new Label(propertyEntity.getLabel() + (isRequired ? " *" : ""));
        label.setTitle(propertyDefinition);
        label.setStyleName("formLabel");
        widgetPanel.add(label);
    }

    public void setShouldShowLabel(boolean shouldShowLabel) {
        label.setVisible(shouldShowLabel);
    }

    public boolean hasOldValue() {
        return oldValue != null && oldValue.length() > 0;
    }

    protected String getOldValueString() {
        return oldValue;
    }

    protected EIURI getOldValueEIURI() {
        return EIURI.create(oldValue);
    }

    protected void updateOldValue(EIURI value) {
        oldValue = value.toString();
    }

    /** Takes the widget's value out of the instance and shows no value. */
    public abstract void removeValue();

    public abstract boolean hasWidgetValue();

    /** A widget like this one for another value of the property. */
    public abstract EditWidget duplicateBlank();
}
