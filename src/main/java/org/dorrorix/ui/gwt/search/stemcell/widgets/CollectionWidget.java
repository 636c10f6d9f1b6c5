/*
 * Fills the repository dropdown with the collections that match the search request. fetchData asks
 * the search proxy for the list. Its callback puts the placeholder first, caches the list in the
 * shared application state and hands it to setup.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIProperty;
import org.dorrorix.ui.gwt.GWTLogger;
import org.dorrorix.ui.gwt.search.RootAsyncCallback;
import org.dorrorix.ui.gwt.search.stemcell.ClientStemCellSearchProxy;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.widgets.EditWidget;

public class CollectionWidget extends AbstractResourceFromRepoWidget {
	
	private static final GWTLogger log = GWTLogger.getLogger("CollectionWidget");
	
	public CollectionWidget(EIInstance eiInstance, EIProperty property, EIEntity selectedEntity, StemCellSearchRequest request) {
		super(eiInstance, property, selectedEntity, request);
	}
	
	@Override
	protected void fetchData(StemCellSearchRequest request) {
		ClientStemCellSearchProxy.getInstance().listCollections(request, new RootAsyncCallback<List<EIInstanceMinimal>>() {
			@Override
			public void onSuccess(List<EIInstanceMinimal> result) {
				// The returned list must allow insertion. The placeholder at index 0 becomes the
				// first dropdown entry and counts toward setup's size check, so an empty result
				// shows "No values found".
				result.add(0, EIInstanceMinimal.NULL_INSTANCE);
				appState.setCachedCollections(result);
				setup(result);
			}
		});
	}

	public EditWidget duplicateBlank() {
		// Passes no entity, so the copy starts blank with no collection selected.
		return new CollectionWidget(eiInstance, property, null, request);
	}
}
