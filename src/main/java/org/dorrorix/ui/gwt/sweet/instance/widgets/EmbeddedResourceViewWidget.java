/*
 * Read-only view of an embedded instance, shown as a collapsible panel headed by the property
 * label, with the property definition as its tooltip. The renderer is not kept; it is given the
 * panel that becomes the disclosure content.
 */
package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.ui.gwt.sweet.instance.OntologyPropViewRenderer;

public class EmbeddedResourceViewWidget extends Composite {

    public EmbeddedResourceViewWidget(EIInstance embeddedInstance, EIEntity propertyEntity, String propertyDefinition) {

        DisclosurePanel embeddedPanel = new DisclosurePanel(propertyEntity.getLabel());

        initWidget(embeddedPanel);

        embeddedPanel.setTitle(propertyDefinition);
        FlowPanel ontologyPanel = new FlowPanel();
        new OntologyPropViewRenderer(embeddedInstance, ontologyPanel);
        embeddedPanel.setContent(ontologyPanel);
    }
}
