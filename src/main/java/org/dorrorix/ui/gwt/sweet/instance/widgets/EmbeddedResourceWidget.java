/*
 * Edits an instance nested in the outer instance under one object property. It draws a name box
 * and one text widget per datatype property of the embedded class into its own form panel. The
 * constructor draws a given embedded instance through setup; for the null instance it leaves
 * getting a new one to the subclass, which then calls setup. Edits write straight into the
 * embedded instance. removeValue detaches that instance from the outer one and clears the form,
 * and hasWidgetValue reports whether an instance is still attached.
 */
package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.gwt.rpc.ClientModelManager;
import org.dorrorix.model.gwt.rpc.ModelRootAsyncCallback;
import org.dorrorix.ui.gwt.instance.InstanceUIConstants;
import org.dorrorix.ui.gwt.sweet.listener.NewInnerInstanceListener;
import org.dorrorix.ui.gwt.widgets.EditWidget;

/**
 * Editor of an instance embedded in the outer instance under a property: the embedded instance's
 * name and datatype values. Without an embedded instance, the subclass gets a new one.
 */
public abstract class EmbeddedResourceWidget extends EditWidget {

    protected final EIEntity embeddedType;
    protected final String propertyDefinition;
    protected final boolean isRequired;
    protected final NewInnerInstanceListener listener;
    private final FlowPanel formPanel = new FlowPanel();
    /**
     * Null before setup runs and after removeValue; hasWidgetValue and removeValue both test it.
     */
    private EIInstance embeddedInstance;

    public EmbeddedResourceWidget(EIInstance outerInstance, EIInstance embeddedInstance, EIEntity embeddedClass,
                                  EIEntity propertyEntity, String propertyDefinition, boolean isRequired, boolean showLabel,
                                  NewInnerInstanceListener listener) {
        super(outerInstance, propertyEntity, propertyDefinition, isRequired);
        this.embeddedType = embeddedClass;
        this.propertyDefinition = propertyDefinition;
        this.isRequired = isRequired;
        this.listener = listener;
        setShouldShowLabel(showLabel);
        formPanel.setStyleName("EmbeddedResource");
        widgetPanel.add(formPanel);
        // This runs inside the base constructor, before the subclass constructor body.
        // getEmptyEmbeddedInstance therefore cannot rely on fields that the subclass sets itself.
        if (EIInstance.NULL_INSTANCE.equals(embeddedInstance)) {
            getEmptyEmbeddedInstance();
        } else {
            setup(embeddedInstance);
        }
    }

    /** Gets a new embedded instance, puts it in the outer instance and calls {@link #setup}. */
    protected abstract void getEmptyEmbeddedInstance();

    /** Shows the embedded instance's name and datatype values to edit. */
    protected void setup(final EIInstance instance) {
        embeddedInstance = instance;
        // The base widget's old value becomes the embedded instance's URI.
        updateOldValue(instance.getInstanceURI());
        Label nameLabel = new Label(InstanceUIConstants.RDFS_LABEL_ENTITY.getLabel() + " *");
        nameLabel.setStyleName("formLabel");
        formPanel.add(nameLabel);
        TextBox name = new TextBox();
        name.setValue(instance.getInstanceLabel());
        name.addValueChangeHandler(event -> instance.getEntity().setLabel(event.getValue()));
        formPanel.add(name);
        // Property rows arrive asynchronously, after the name box. Object properties of the
        // embedded class get no widget here.
        ClientModelManager.INSTANCE.getProperties(embeddedType.getURI(), new ModelRootAsyncCallback<List<EIProperty>>() {
            public void onSuccess(List<EIProperty> properties) {
                for (EIProperty property : properties) {
                    if (!(property instanceof EIObjectProperty)) {
                        Set<String> values = instance.getDatatypeProperty(property.getEntity());
                        // Only the first value in the set's order is shown, and these fields are
                        // never marked required. A property with no values starts with a null
                        // value.
                        formPanel.add(new TextEditWidget(instance, property.getEntity(), property.getDefinition(), false,
                                values == null ? null : values.iterator().next()));
                    }
                }
            }
        });
    }

    /** Takes the embedded instance out of the outer one. */
    @Override
    public void removeValue() {
        // Does nothing when no instance is attached, so repeated calls change nothing.
        if (embeddedInstance != null) {
            // A null replacement takes the embedded URI out of the property's values.
            eiInstance.replaceObjectPropertyValue(propertyEntity, embeddedInstance.getInstanceURI(), null);
            formPanel.clear();
            embeddedInstance = null;
            oldValue = null;
        }
    }

    @Override
    public boolean hasWidgetValue() {
        return embeddedInstance != null;
    }
}
