/*
 * Presents a dropdown of repository instances for one object property of an instance being edited,
 * and writes the chosen instance's entity into that instance. The constructor shows a "Loading..."
 * box and calls the subclass's fetchData. The subclass's asynchronous callback later passes the
 * fetched list to setup. setup swaps the loading box for the picker or for a disabled "No values
 * found" box, and attaches the change handler. The stored value travels as a URI string in
 * oldValue, which the initial selection, the change handler and removeValue all read and update.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ValueListBox;

import java.io.IOException;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIProperty;
import org.dorrorix.ui.gwt.GWTLogger;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchApplicationState;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.widgets.EditWidget;

public abstract class AbstractResourceFromRepoWidget extends EditWidget {
	
	private static final GWTLogger log = GWTLogger.getLogger("AbstractResourceFromRepoWidget");
	
	protected EIProperty property;
	protected final ValueListBox<EIInstanceMinimal> picker;
	private final ListBox loading;
	private final ListBox noValues;
	
	protected StemCellSearchApplicationState appState = StemCellSearchApplicationState.getInstance();
	protected StemCellSearchRequest request;
	
	public AbstractResourceFromRepoWidget(EIInstance eiInstance, EIProperty property, EIEntity selectedEntity, StemCellSearchRequest request) {
		super(eiInstance, property.getEntity(), property.getDefinition(), false);
		
		this.property = property;
		this.request = request;
		// Only a real selected entity seeds oldValue; null or the null entity leaves oldValue
		// untouched.
		if (selectedEntity != null && selectedEntity != EIEntity.NULL_ENTITY) {
			this.oldValue = selectedEntity.getURI().toString();
		}
		
		// Both render variants go through getDisplayLabel, so null, the placeholder and real
		// instances get the same text wherever they are drawn.
		picker = new ValueListBox<EIInstanceMinimal>(new Renderer<EIInstanceMinimal>() {
			
			public String render(EIInstanceMinimal value) {
				return getDisplayLabel(value);
			}

			public void render(EIInstanceMinimal value, Appendable appendable)
					throws IOException {
				if (appendable != null) {
					appendable.append(getDisplayLabel(value));
				}
			}
		});
		
		picker.setStyleName("formDropdown");
		
		loading = new ListBox();
		loading.setStyleName("formDropdown");
		loading.addItem("Loading...");
		
		widgetPanel.add(loading);
		
		noValues = new ListBox();
		noValues.setStyleName("formDropdown");
		noValues.addItem("No values found");
		noValues.setEnabled(false);
		
		// Called last, once picker, loading and noValues all exist, because the subclass's
		// callback ends in setup, which uses all three.
		fetchData(request);
	}
	
	protected abstract void fetchData(StemCellSearchRequest request);
	
	protected void setup(List<EIInstanceMinimal> instances) {
		
		// The loading box is removed whichever box replaces it.
		widgetPanel.remove(loading);
		
		// More than one entry is required because the subclasses put the placeholder at index 0. A
		// fetch that returns nothing arrives here as a one-element list and shows "No values
		// found" instead of a picker.
		if (instances.size() > 1) {
			picker.setAcceptableValues(instances);
			
			// An old value missing from the fetched list falls back to the placeholder through
			// findInstanceByUri.
			if (hasOldValue()) {
				picker.setValue(findInstanceByUri(oldValue, instances));
			} else {
				picker.setValue(EIInstanceMinimal.NULL_INSTANCE);
			}
			
			// The handler is attached after the initial setValue, which fires no change event, so
			// the startup selection never writes to the instance.
			makeSelectionHandler();
			
			widgetPanel.add(picker);
		} else {
			widgetPanel.add(noValues);
		}
	}
	
	/**
	 * Choosing null or the placeholder clears the stored value and resets oldValue. Choosing an
	 * instance first replaces any stored value with null, then adds the new entity and records its
	 * URI through updateOldValue, so the next change or removeValue can find it.
	 */
	protected void makeSelectionHandler() {
		picker.addValueChangeHandler(new ValueChangeHandler<EIInstanceMinimal>() {
			public void onValueChange(ValueChangeEvent<EIInstanceMinimal> event) {
				EIInstanceMinimal newValue = event.getValue();
				if (newValue == null || EIInstanceMinimal.NULL_INSTANCE.equals(newValue)) {
					picker.setValue(EIInstanceMinimal.NULL_INSTANCE);
					eiInstance.replaceObjectPropertyValue(propertyEntity, getOldValueEIURI(), null);
					oldValue = null;
				} else {
					if (hasOldValue()) {
						eiInstance.replaceObjectPropertyValue(propertyEntity, getOldValueEIURI(), null);
						oldValue = null;
					}
					if (!EIInstanceMinimal.NULL_INSTANCE.equals(newValue)) {
						eiInstance.addObjectProperty(propertyEntity, newValue.getEntity());
						updateOldValue(newValue.getInstanceURI());
					}
				}
			}
		});

	}

	/**
	 * Does nothing when no value is stored; otherwise it clears the value in the instance and
	 * shows the placeholder.
	 */
	public void removeValue() {
		if (hasOldValue()) {
			eiInstance.replaceObjectPropertyValue(propertyEntity, getOldValueEIURI(), null);
			oldValue = null;
			picker.setValue(EIInstanceMinimal.NULL_INSTANCE);
		}
	}
	
	@Override
	public boolean hasWidgetValue() {
		// True only for a real instance, not for null or the placeholder.
		return picker.getValue() != null && !EIInstanceMinimal.NULL_INSTANCE.equals(picker.getValue());
	}
	
	public abstract EditWidget duplicateBlank();

	/**
	 * For example, an instance labelled H9 whose type is labelled Cell Line renders as "H9 <Cell
	 * Line>".
	 */
	private String getDisplayLabel(EIInstanceMinimal value) {
		if (value == null) {
			return "";
		} else if (value.equals(EIInstanceMinimal.NULL_INSTANCE)) {
			return "Choose from dropdown";
		} else {
			return value.getInstanceLabel() + " <" + value.getInstanceType().getLabel() + ">";
		}
	}
	
	/**
	 * Compares the string form of each instance URI, which is the same form the constructor stored
	 * in oldValue. The first match wins, and no match returns the placeholder.
	 */
	private EIInstanceMinimal findInstanceByUri(String uriString, List<EIInstanceMinimal> instances) {
		for (EIInstanceMinimal instance : instances) {
			if (instance.getInstanceURI().toString().equals(uriString)) {
				return instance;
			}
		}
		return EIInstanceMinimal.NULL_INSTANCE;
	}
}
