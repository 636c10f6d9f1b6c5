package org.dorrorix.search.provider.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.MultiSourceHarvester;
import org.dorrorix.services.harvest.SingleNodeStreamHarvester;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.dorrorix.services.repository.RepositoryHttpConfig;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * Harvests this node's published resources from its repository's harvest call each time the
 * node's harvester harvests the institution (before that harvest counts as done), and streams
 * them to its change listeners: one event per resource of a class the ontology knows, with the
 * resources it names and its lab. As a search provider it answers every request with all the
 * resources of its last harvest (none before the first), which the composite Lucene provider
 * searches.
 */
public class RepositoryHarvester extends AbstractStreamHarvester implements SearchProvider {

    private static final Log logger = LogFactory.getLog(RepositoryHarvester.class);

    private final EIOntModel model;
    private final InstitutionRegistry registry;
    private final LocalNodeInterface localNode;
    private volatile SearchResultSet resources = new SearchResultSet(new SearchRequest());

    public RepositoryHarvester(EIOntModel model, InstitutionRegistry registry, LocalNodeInterface localNode,
            AsyncPollingDataHarvester nodeHarvester) {
        this.model = model;
        this.registry = registry;
        this.localNode = localNode;
        nodeHarvester.addHarvestListener((source, harvested) -> {
            if (source.equals(registry.getInstitution())) {
                harvest();
            }
        });
    }

    /** Harvests the repository now and streams the resources; a failed harvest changes nothing. */
    public synchronized void harvest() {
        EIEntity institution = registry.getInstitution();
        SingleNodeStreamHarvester call = new SingleNodeStreamHarvester(institution,
                new RepositoryHttpConfig(localNode.getLocalNodeConfig().getNodeUrlString()), localNode, false, null,
                null, MultiSourceHarvester.HARVEST_VIEW, false);
        Model rdf;
        try {
            rdf = call.harvestModel();
        } catch (IOException e) {
            logger.warn("Harvest of " + institution + " failed: " + e.getMessage());
            return;
        }
        SearchResultSet harvested = new SearchResultSet(new SearchRequest());
        List<ResourceChangeEvent> events = new ArrayList<ResourceChangeEvent>();
        for (SearchResult resource : call.toResults(rdf)) {
            harvested.getResults().add(resource);
            if (model.getClass(resource.getType().getURI()) == null) {
                continue;
            }
            events.add(changeEvent(resource, institution));
        }
        harvested.setTotalCount(harvested.getResults().size());
        resources = harvested;
        streamChanges(institution, events, new Date());
    }

    /** All the resources of the last harvest, whatever the request. */
    public SearchResultSet query(SearchRequest request) {
        return resources;
    }

    public ClassCountResult getResourceCount(SearchRequest request) {
        return null;
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) {
        return null;
    }
}
