/*
 * Edit widget for a resource stored inside its outer instance rather than linked to it. When a
 * blank embedded instance is needed, it requests one for the embedded type from the server
 * asynchronously. On success the new instance is marked embedded and attached to the outer
 * instance under this property, and only then passed to setup. duplicateBlank builds the same
 * widget around NULL_INSTANCE with the label hidden, for use as a later row.
 */
package org.dorrorix.ui.gwt.sweet.instance.widgets;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.ui.gwt.sweet.ClientSweetProxy;
import org.dorrorix.ui.gwt.sweet.RootAsyncCallback;
import org.dorrorix.ui.gwt.sweet.listener.NewInnerInstanceListener;
import org.dorrorix.ui.gwt.widgets.EditWidget;

public class EmbeddedResourceEditWidget extends EmbeddedResourceWidget {

    public EmbeddedResourceEditWidget(
                                  EIInstance outerInstance,
                                  EIInstance embeddedInstance, EIEntity embeddedClass,
                                  EIEntity propertyEntity,
                                  String propertyDefinition, boolean isRequired, boolean showLabel, 
                                  NewInnerInstanceListener listener) {
        super(outerInstance, embeddedInstance, embeddedClass, propertyEntity, propertyDefinition, isRequired, showLabel, listener);
    }

     protected void getEmptyEmbeddedInstance() {
        ClientSweetProxy.getInstance().getEmptyEIInstance(embeddedType.getURI(), new RootAsyncCallback<EIInstance>() {
            public void onSuccess(EIInstance newInstance) {
                // The embedded flag and the attachment happen before setup, so the widget is built
                // around an instance that the outer instance already holds.
                newInstance.setEmbedded(true);
                eiInstance.addEmbeddedInstance(propertyEntity, newInstance);
                setup(newInstance);
            }
        });
    }

    /**
     * Return a blank copy of this edit widget so that a new set of values can be added.
     */
    public EditWidget duplicateBlank() {
        return new EmbeddedResourceEditWidget(eiInstance, EIInstance.NULL_INSTANCE, embeddedType, propertyEntity,
                propertyDefinition, isRequired, false, listener);
    }
}
