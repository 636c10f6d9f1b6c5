/*
 * Shows a dropdown that keeps one object property of an EIInstance in step with the user's choice
 * among a blank entry and three fixed vocabulary entities. The constructor records the URI of any
 * preselected entity in oldValue, builds the entry list and wraps it in a picker. setup then
 * selects the matching entry and attaches the change handler. The handler, removeValue and the
 * constructor share oldValue as the record of what this widget last wrote, so each change can
 * first take that value off the instance before adding the new one.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.ValueListBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIProperty;
import org.dorrorix.ui.gwt.GWTLogger;
import org.dorrorix.ui.gwt.search.stemcell.Vocabulary;
import org.dorrorix.ui.gwt.widgets.EditWidget;

/** A relationship edit widget that represents a fixed value for sex */
public class SexWidget extends EditWidget {

    private static final GWTLogger log = GWTLogger.getLogger("SexWidget");

    private EIProperty property;

    private final ValueListBox<EIEntity> picker;

    public SexWidget(final EIInstance eiInstance, final EIProperty property, final EIEntity selectedEntity) {
        super(eiInstance, property.getEntity(), property.getDefinition(), false);
        this.property = property;
        
        // NULL_ENTITY is checked by identity here; a null or placeholder selection leaves oldValue
        // unset, so the picker starts on the blank entry.
        if ((selectedEntity != null) && (selectedEntity != EIEntity.NULL_ENTITY)) {
            this.oldValue = selectedEntity.getURI().toString();
        }
        
        ArrayList<EIEntity> valueList = new ArrayList<EIEntity>();
        // The blank entry goes first so that it is the default and renders as the prompt text.
        valueList.add(EIEntity.NULL_ENTITY);
        valueList.add(Vocabulary.female.getEntity());
        valueList.add(Vocabulary.intersex.getEntity());
        valueList.add(Vocabulary.male.getEntity());

        // Both render forms go through getDisplayLabel, so a null value shows as an empty string
        // and the placeholder shows as the prompt.
        picker = new ValueListBox<EIEntity>(new Renderer<EIEntity>() {
            @Override
            public String render(EIEntity value) {
                return getDisplayLabel(value);
            }
            
            @Override
            public void render(EIEntity value, Appendable appendable) throws IOException {
                if (appendable != null) {
                    appendable.append(getDisplayLabel(value));
                }
            }
        });
        
        picker.setStyleName("formDropdown");
        setup(valueList);
    }

    private void setup(List<EIEntity> valueList) {
        widgetPanel.add(picker);
        picker.setAcceptableValues(valueList);
        
        // If the stored URI matches no entry, findValueByUri falls back to NULL_ENTITY, so the
        // picker shows the prompt while oldValue still holds that URI.
        if (hasOldValue()) picker.setValue(findValueByUri(oldValue, valueList));
        else picker.setValue(EIEntity.NULL_ENTITY);
        
        // The handler is attached after the first selection is set, so that selection does not
        // write anything back to the instance.
        makeSelectionHandler();
    }
        
    protected void makeSelectionHandler() {
       picker.addValueChangeHandler(new ValueChangeHandler<EIEntity>(){
            @Override
            public void onValueChange(ValueChangeEvent<EIEntity> event) {
                EIEntity newValue = event.getValue();
                // A null choice resets the picker to the blank entry and clears the recorded value
                // from the instance.
                if (newValue == null) {
                    picker.setValue(EIEntity.NULL_ENTITY);
                    eiInstance.replaceObjectPropertyValue(propertyEntity, getOldValueEIURI(), null);
                    oldValue = null;
                    return;
                }
                // The old value is taken off before the new one is added. For example, changing
                // female to male replaces the female URI with null, adds male, and records the
                // male URI. Choosing the blank entry stops after the removal.
                if (hasOldValue()) {
                    eiInstance.replaceObjectPropertyValue(propertyEntity, getOldValueEIURI(), null);
                    oldValue = null;
                }
                if (!EIEntity.NULL_ENTITY.equals(newValue)) {
                    eiInstance.addObjectProperty(propertyEntity, newValue);
                    updateOldValue(newValue.getURI());
                }
           }
       });
    }
    
    /**
     * This does nothing when no value is recorded, and in that case it leaves the picker as it is.
     */
    public void removeValue() {
        if (hasOldValue()) {
            eiInstance.replaceObjectPropertyValue(propertyEntity, getOldValueEIURI(), null);
            oldValue = null;
            picker.setValue(EIEntity.NULL_ENTITY);
        }
    }
    
    @Override
    public boolean hasWidgetValue() {
        EIEntity value = picker.getValue();
        // A null value and the blank placeholder both count as no value.
        return value != null && !EIEntity.NULL_ENTITY.equals(value);
    }
    
    public EditWidget duplicateBlank() {
        // Builds a new widget on the same instance and property with nothing preselected.
        return new SexWidget(eiInstance, property, null);
    }
    
    private String getDisplayLabel(EIEntity value) {
        if (value == null) return "";
        else if (value.equals(EIEntity.NULL_ENTITY)) return "Choose from dropdown";
        else return value.getLabel();
    }

    /**
     * Does a linear match on the URI string of each entry and returns the placeholder when none
     * match.
     */
    private EIEntity findValueByUri(String uriString, List<EIEntity> values) {
        for (EIEntity value: values) {
            if (value.getURI().toString().equals(uriString)) {
                return value;
            }
        }
        return EIEntity.NULL_ENTITY;
    }
}
