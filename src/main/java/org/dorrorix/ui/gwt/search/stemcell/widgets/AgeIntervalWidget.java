/*
 * Offers a dropdown of every AgeInterval constant for one datatype property, and writes the chosen
 * interval's parameter value into the instance through an OldValueHandler. makeWidget supplies the
 * datatype handler; the private constructor builds the picker, and setup fills it, selects the
 * stored interval or NONE, and attaches the change handler. A choice is accepted only while the
 * first widget of the linked disease collection holds a value. Otherwise any stored value is
 * cleared and the picker snaps back to NONE with an alert.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.ValueListBox;

import java.io.IOException;
import java.util.Arrays;

import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIProperty;
import org.dorrorix.ui.gwt.GWTLogger;
import org.dorrorix.ui.gwt.search.stemcell.AgeInterval;
import org.dorrorix.ui.gwt.sweet.instance.widgets.EditWidgetCollection;
import org.dorrorix.ui.gwt.widgets.EditWidget;
import org.dorrorix.ui.gwt.widgets.OldValueHandler;
import org.dorrorix.ui.gwt.widgets.OldValueHandlerFactory;

public class AgeIntervalWidget extends EditWidget {
	
	private static final GWTLogger log = GWTLogger.getLogger("RangeWidget");
	
	private final EIProperty property;
	private final EditWidgetCollection diseaseWidget;
	private final ValueListBox<AgeInterval> picker;
	protected final OldValueHandler oldValueHandler;

	/**
	 * The only public way to build one; duplicateBlank later reuses the handler and disease
	 * collection passed here.
	 */
	public static AgeIntervalWidget makeWidget(EIInstance eiInstance, EIProperty property, String propertyValue, EditWidgetCollection diseaseWidget) {
		return new AgeIntervalWidget(eiInstance, property, propertyValue, diseaseWidget, OldValueHandlerFactory.getDatatypeOldValueHandler());
	}
	
	private AgeIntervalWidget(EIInstance eiInstance, EIProperty property, String propertyValue, EditWidgetCollection diseaseWidget, OldValueHandler oldValueHandler){
		super(eiInstance, property.getEntity(), property.getDefinition(), false);
		this.property = property;
		this.oldValueHandler = oldValueHandler;
		// propertyValue is the stored parameter string that setup maps back to an interval for
		// display.
		this.oldValue = propertyValue;
		this.diseaseWidget = diseaseWidget;
		
		picker = new ValueListBox<AgeInterval>(new Renderer<AgeInterval>() {
			
			public String render(AgeInterval ageRange) {
				return ageRange == null ? "" : ageRange.getDisplayLabel(); 
			}

			public void render(AgeInterval ageRange, Appendable appendable)
					throws IOException {
				if (appendable != null) {
					appendable.append(ageRange.getDisplayLabel());
				}
			}
		});
		
		setup();
	}

	private void setup() {
		
		picker.setStyleName("MultiRangeDropbox");
		widgetPanel.add(picker);
		
		// Intervals are listed in the enum's declaration order.
		picker.setAcceptableValues(Arrays.asList(AgeInterval.values()));
		
		if (hasOldValue()) {			
			// Converts the stored parameter string back into its interval so the matching entry is
			// shown.
			AgeInterval oldAgeRange = AgeInterval.getAgeInterval(oldValue);
			picker.setValue(oldAgeRange);			
		} else {
			picker.setValue(AgeInterval.NONE);
		}
		
		// The handler is attached after the initial setValue, which fires no change event, so
		// setup writes nothing to the instance.
		makeSelectionHandler();
	}
	
	protected void makeSelectionHandler() {
		picker.addValueChangeHandler(new ValueChangeHandler<AgeInterval>() {
			public void onValueChange(ValueChangeEvent<AgeInterval> event) {
				AgeInterval newValue = event.getValue();
				// A null choice resets the picker to NONE and clears the stored value. oldValue
				// then holds NONE's parameter value, not null.
				if (newValue == null) {
					picker.setValue(AgeInterval.NONE);
					oldValueHandler.replaceValue(eiInstance, propertyEntity, oldValue, null);
					oldValue = AgeInterval.NONE.getParamValue();
				} else {
					// no disease, no age range
					if (diseaseWidget.getWidgetAt(0) != null && !diseaseWidget.getWidgetAt(0).hasWidgetValue()) {
						// Reached when the first disease widget exists and is empty. Any stored
						// age is removed, and a choice other than NONE is undone with an alert, so
						// no age is written without a disease. If getWidgetAt(0) is null, the
						// choice is handled by the branch below.
						if (hasOldValue()) {
							oldValueHandler.replaceValue(eiInstance, propertyEntity, oldValue, null);
							oldValue = AgeInterval.NONE.getParamValue();
						}
						if (!newValue.equals(AgeInterval.NONE)) {
							picker.setValue(AgeInterval.NONE);
							Window.alert("Select a Diagnosed Disease, then Subject Age at Diagnosis");
						}
					} else {
						// With a disease present, the old value is replaced with null first. A new
						// value is added only when the interval hasValue, so an interval without
						// one only clears the property.
						if (hasOldValue()) {
							oldValueHandler.replaceValue(eiInstance, propertyEntity, oldValue, null);
							oldValue = AgeInterval.NONE.getParamValue();
						}
						if (newValue.hasValue()) {
							oldValueHandler.addValue(eiInstance, propertyEntity, newValue.getParamValue());
							oldValue = newValue.getParamValue();
						}
					}
				}
			}
		});

	}
	
	/**
	 * Does nothing when no value is stored; otherwise it clears the value and resets both oldValue
	 * and the picker to NONE.
	 */
	public void removeValue() {
		if (hasOldValue()) {
			oldValueHandler.replaceValue(eiInstance, propertyEntity, oldValue, null);
			oldValue = AgeInterval.NONE.getParamValue();
			picker.setValue(AgeInterval.NONE);
		}
	}
	
	@Override
	public boolean hasWidgetValue() {
		// True for any selected interval other than NONE.
		return !picker.getValue().equals(AgeInterval.NONE); 
	}
	
	public EditWidget duplicateBlank(){
		// Passes no value, so the copy starts blank with no interval selected.
		return new AgeIntervalWidget(eiInstance, property, null, diseaseWidget, oldValueHandler);
	}
	
}
