package org.dorrorix.services.harvest;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.search.provider.SearchResult;

/**
 * Told of each source (an institution) harvested: its published resources as harvested now, which
 * replace those it gave before.
 */
public interface HarvestListener {

    void onHarvest(EIEntity source, List<SearchResult> resources);
}
