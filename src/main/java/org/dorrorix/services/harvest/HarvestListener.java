package org.dorrorix.services.harvest;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.search.provider.SearchResult;

/**
 * Told of each source (an institution) harvested: its published resources as harvested now, which
 * replace those it gave before; and of the end of each harvest of all the sources.
 */
public interface HarvestListener {

    void onHarvest(EIEntity source, List<SearchResult> resources);

    /** After every source of one harvest by the harvester was harvested or failed. */
    default void onHarvestEnd(EIEntity harvester) {
    }
}
