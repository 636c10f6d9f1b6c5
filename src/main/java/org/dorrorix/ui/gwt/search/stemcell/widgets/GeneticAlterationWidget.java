/*
 * Fills the repository dropdown with genetic alterations matching the search request, showing one
 * entry per entity label while keeping every fetched instance in application state. Its callback
 * caches the full list with the placeholder first and passes setup a copy with duplicate labels
 * removed. Its own change handler maps a chosen entry back to all cached entities sharing that
 * label and adds each one. It clears the property wholesale rather than by one stored URI.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIProperty;
import org.dorrorix.ui.gwt.GWTLogger;
import org.dorrorix.ui.gwt.search.RootAsyncCallback;
import org.dorrorix.ui.gwt.search.stemcell.ClientStemCellSearchProxy;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.widgets.EditWidget;

public class GeneticAlterationWidget extends AbstractResourceFromRepoWidget {
	
	private static final GWTLogger log = GWTLogger.getLogger("GeneticAlterationWidget");
	
	public GeneticAlterationWidget(EIInstance eiInstance, EIProperty property, EIEntity selectedEntity, StemCellSearchRequest request) {
		super(eiInstance, property, selectedEntity, request);
	}
	
	@Override
	protected void fetchData(StemCellSearchRequest request) {
		ClientStemCellSearchProxy.getInstance().listGeneticAlterations(request, new RootAsyncCallback<List<EIInstanceMinimal>>() {
			@Override
			public void onSuccess(List<EIInstanceMinimal> result) {
				result.add(0, EIInstanceMinimal.NULL_INSTANCE);
				appState.setCachedGeneticAlterations(result);
				// setup receives the deduplicated list built from the cache just stored, not
				// result itself.
				setup(getCachedDeduplicatedGeneticAlterations());
			}
		});
	}
	
	protected void makeSelectionHandler() {
		picker.addValueChangeHandler(new ValueChangeHandler<EIInstanceMinimal>() {
			public void onValueChange(ValueChangeEvent<EIInstanceMinimal> event) {
				EIInstanceMinimal newValue = event.getValue();
				if (newValue == null || EIInstanceMinimal.NULL_INSTANCE.equals(newValue)) {
					picker.setValue(EIInstanceMinimal.NULL_INSTANCE);
					// Every value of the property is cleared, since one selection may have added
					// several entities while oldValue records only one URI.
					eiInstance.replaceObjectPropertyAllValues(propertyEntity, null);
					oldValue = null;
				} else {
					if (hasOldValue()) {
						eiInstance.replaceObjectPropertyAllValues(propertyEntity, null);
						oldValue = null;
					}
					if (!EIInstanceMinimal.NULL_INSTANCE.equals(newValue)) {
						String instanceLabel = newValue.getEntity().getLabel();
						// For example, cached entries labelled A, A and B appear in the dropdown
						// as A and B, and choosing A adds both A entities.
						List<EIEntity> entityList = getEntitiesByLabel(instanceLabel);
						for (EIEntity entity : entityList) {
							eiInstance.addObjectProperty(propertyEntity, entity);
						}
						updateOldValue(newValue.getInstanceURI());
					}
				}
			}
		});
	}
	
	public EditWidget duplicateBlank() {
		return new GeneticAlterationWidget(eiInstance, property, null, request);
	}
	
	private List<EIEntity> getEntitiesByLabel(String instanceLabel) {
		List<EIEntity> instanceList = new ArrayList<EIEntity>();
		// Reads the full cached list, so it also finds the entries that deduplication hid from the
		// dropdown.
		for (EIInstanceMinimal instance : appState.getCachedGeneticAlterations()) {
			if (instanceLabel.equals(instance.getEntity().getLabel())) {
				instanceList.add(instance.getEntity());
			}
		}
		return instanceList;
	}
	
	private List<EIInstanceMinimal> getCachedDeduplicatedGeneticAlterations() {
		// With nothing cached an empty list is returned, which setup shows as "No values found".
		if (appState.getCachedGeneticAlterations() == null) {
			return Collections.emptyList();
		}
		
		Set<String> instanceLabels = new HashSet<String>();
		List<EIInstanceMinimal> dedupedInstances = new ArrayList<EIInstanceMinimal>();
		for (EIInstanceMinimal instance : appState.getCachedGeneticAlterations()) {
			String instanceLabel = instance.getEntity().getLabel();
			// Keeps the first instance seen for each label, in list order, so the placeholder at
			// index 0 stays first.
			if (!instanceLabels.contains(instanceLabel)) {
				instanceLabels.add(instanceLabel);
				dedupedInstances.add(instance);
			}
		}
		return dedupedInstances;
	}

}
