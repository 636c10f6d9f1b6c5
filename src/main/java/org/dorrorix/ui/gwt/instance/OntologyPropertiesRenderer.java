package org.dorrorix.ui.gwt.instance;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.gwt.rpc.ClientModelManager;
import org.dorrorix.model.gwt.rpc.ModelRootAsyncCallback;

/**
 * Draws an instance's properties into a panel: its title, name and type, then the properties that
 * have values, section by section in the order of {@link PropertyOrderUtil}. Drawing starts when
 * the renderer is made and goes on when the model's terms and the properties of the instance's
 * class have been read; subclasses draw each property and decorate each section.
 */
public abstract class OntologyPropertiesRenderer {

    /** The entities of the ontology's classes, read once: values that are terms, not resources. */
    protected static final Set<EIEntity> cacheOfTerms = new HashSet<EIEntity>();

    protected final EIInstance eiInstance;
    protected final FlowPanel ontologyPanel;

    public OntologyPropertiesRenderer(EIInstance eiInstance, FlowPanel ontologyPanel) {
        this.eiInstance = eiInstance;
        this.ontologyPanel = ontologyPanel;
        addFormTitle(eiInstance.getInstanceType().getLabel());
        fetchConstants();
    }

    public abstract void addFormTitle(String type);

    protected abstract void addNameProperty(String labelPrefix);

    protected abstract void addTypeProperty(String labelPrefix);

    /** Adds the section's title, if any, to the empty section panel. */
    protected abstract void decorateSection(String sectionTitle, FlowPanel sectionPanel, EIEntity instanceEntity);

    protected abstract void drawDataProperty(EIEntity propertyEntity, String propertyDefinition, boolean isRequired,
                                             Set<String> propertyValues, FlowPanel sectionPanel);

    protected abstract void drawObjectProperty(EIProperty property, Set<EIEntity> propertyValues, FlowPanel sectionPanel);

    /** Called at the end of the contact information section. */
    protected abstract void addContactButton(FlowPanel sectionPanel, EIEntity instanceEntity);

    /** Reads what the subclass needs before drawing, then calls {@link #finishSetup()}. */
    public void fetchConstants() {
        finishSetup();
    }

    /** Reads the terms (the first time) and the properties of the instance's class, then draws. */
    protected void finishSetup() {
        if (!cacheOfTerms.isEmpty()) {
            drawProperties();
            return;
        }
        ClientModelManager.INSTANCE.getClasses(new ModelRootAsyncCallback<List<EIClass>>() {
            public void onSuccess(List<EIClass> classes) {
                for (EIClass eiClass : classes) {
                    cacheOfTerms.add(eiClass.getEntity());
                }
                drawProperties();
            }
        });
    }

    public Collection<EIEntity> getDataTypeEntities() {
        return eiInstance.getDatatypeProperties().keySet();
    }

    public Collection<EIEntity> getObjectTypeEntities() {
        return eiInstance.getObjectProperties().keySet();
    }

    protected Widget handleReadOnlyTextProperty(String value) {
        return new Label(value);
    }

    protected Set<String> makeSetFromSingle(String value) {
        return Collections.singleton(value);
    }

    protected Set<EIEntity> makeSetFromSingleEntity(EIEntity value) {
        return Collections.singleton(value);
    }

    private void drawProperties() {
        ClientModelManager.INSTANCE.getProperties(eiInstance.getInstanceType().getURI(),
                new ModelRootAsyncCallback<List<EIProperty>>() {
                    public void onSuccess(List<EIProperty> classProperties) {
                        drawSections(classProperties);
                    }
                });
    }

    private void drawSections(List<EIProperty> classProperties) {
        String type = eiInstance.getInstanceType().getLabel();
        addNameProperty(type);
        addTypeProperty(type);
        Collection<EIEntity> dataProperties = getDataTypeEntities();
        List<EIProperty> withValues = new ArrayList<EIProperty>();
        for (EIProperty property : classProperties) {
            if (dataProperties.contains(property.getEntity()) || getObjectTypeEntities().contains(property.getEntity())) {
                withValues.add(property);
            }
        }
        for (Map.Entry<String, List<EIProperty>> section :
                PropertyOrderUtil.reorderProperties(withValues, dataProperties).entrySet()) {
            if (section.getValue().isEmpty()) {
                continue;
            }
            FlowPanel sectionPanel = new FlowPanel();
            sectionPanel.setStyleName("propertySection");
            decorateSection(section.getKey(), sectionPanel, eiInstance.getEntity());
            for (EIProperty property : section.getValue()) {
                EIEntity entity = property.getEntity();
                if (dataProperties.contains(entity)) {
                    drawDataProperty(entity, property.getDefinition(), property.getValueRestriction() != null,
                            eiInstance.getDatatypeProperty(entity), sectionPanel);
                } else {
                    drawObjectProperty(property, eiInstance.getObjectProperty(entity), sectionPanel);
                }
            }
            if (PropertyOrderUtil.CONTACT_SECTION.equals(section.getKey())) {
                addContactButton(sectionPanel, eiInstance.getEntity());
            }
            ontologyPanel.add(sectionPanel);
        }
    }
}
