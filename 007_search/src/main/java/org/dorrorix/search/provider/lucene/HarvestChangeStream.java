package org.dorrorix.search.provider.lucene;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;

/**
 * The change stream of the search application's harvest: each source (institution) that the given
 * harvester harvests is streamed to the change listeners, one event per resource of a class the
 * ontology knows, with its lab. The central mode lists this class among its Spring configurations,
 * so the data suggestions are built from the central harvest.
 */
public class HarvestChangeStream extends AbstractStreamHarvester {

    public HarvestChangeStream(EIOntModel model, AsyncPollingDataHarvester harvester) {
        harvester.addHarvestListener((source, resources) -> {
            List<ResourceChangeEvent> events = new ArrayList<ResourceChangeEvent>();
            for (SearchResult resource : resources) {
                if (model.getClass(resource.getType().getURI()) != null) {
                    ResourceChangeEvent event = new ResourceChangeEvent(resource.getEntity(), resource.getType(), source, null);
                    if (resource.getProvider() != null) {
                        event.setLab(resource.getProvider().getURI());
                    }
                    events.add(event);
                }
            }
            streamChanges(source, events, new Date());
        });
    }
}
