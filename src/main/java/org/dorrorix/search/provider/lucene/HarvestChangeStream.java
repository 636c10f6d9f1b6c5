package org.dorrorix.search.provider.lucene;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.HarvestListener;

/**
 * The change stream of the search application's harvest: each harvest of all the sources
 * (institutions) that the given harvester harvests is streamed to the change listeners as one
 * stream, one event per resource of a class the ontology knows, with its lab and the resources it
 * names. The central mode lists this class among its Spring configurations, so the data
 * suggestions are built from the central harvest.
 */
public class HarvestChangeStream extends AbstractStreamHarvester {

    public HarvestChangeStream(EIOntModel model, AsyncPollingDataHarvester harvester) {
        harvester.addHarvestListener(new HarvestListener() {
            private final List<ResourceChangeEvent> events = new ArrayList<ResourceChangeEvent>();

            public void onHarvest(EIEntity source, List<SearchResult> resources) {
                for (SearchResult resource : resources) {
                    if (model.getClass(resource.getType().getURI()) != null) {
                        events.add(changeEvent(resource, source));
                    }
                }
            }

            @Override
            public void onHarvestEnd(EIEntity harvester) {
                streamChanges(harvester, new ArrayList<ResourceChangeEvent>(events), new Date());
                events.clear();
            }
        });
    }
}
