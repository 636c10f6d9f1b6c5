/*
 * Sets up a Solr server from the search configuration and the test ontology, with an indexer and a
 * search provider over the same server and model, so what harvest indexes is what the provider's
 * queries return. Static helpers build resources and class URIs in the test namespace T.
 */
package org.dorrorix.solr;

import java.io.IOException;
import java.util.Arrays;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.solr.harvest.SolrSearchMultiIndexer;
import org.dorrorix.solr.search.SolrSearchProvider;

/** An embedded Solr core over the test ontology, with helpers to index harvested resources. */
public class SolrSearchTestSupport {

    public static final String T = "http://example.org/test#";
    public static final EIEntity INST_A = EIEntity.create(T + "instA", "Institution A");
    public static final EIEntity INST_B = EIEntity.create(T + "instB", "Institution B");

    /**
     * Field initialisers run before the constructor body, so the server exists when the indexer
     * and the provider are made.
     */
    public final DorroRixSolrConfig solrConfig = new DorroRixSolrConfig("search");
    public final JenaEIOntModel model;
    public final SolrSearchMultiIndexer indexer;
    public final SolrSearchProvider provider;

    public SolrSearchTestSupport() throws IOException {
        model = new JenaEIOntModel("search-test-ontology.ttl");
        indexer = new SolrSearchMultiIndexer(solrConfig.getSolrServer(), model);
        provider = new SolrSearchProvider(solrConfig.getSolrServer(), model);
    }

    /** A harvested resource: id and label, the local name of its class, its lab's id. */
    public static SearchResult resource(String id, String label, String type, EIEntity institution, String lab) {
        // The type's local name is also its label, and the lab is labelled Lab plus its id; for
        // example, lab X gives Lab X at T + X.
        return new SearchResult(EIEntity.create(T + id, label), EIEntity.create(T + type, type), institution,
                EIEntity.create(T + lab, "Lab " + lab));
    }

    public void harvest(EIEntity institution, SearchResult... resources) {
        // All the resources are passed as one harvest from the institution.
        indexer.onHarvest(institution, Arrays.asList(resources));
    }

    public static EIURI uri(String localName) {
        // Local names that start with ERO go to the obo namespace and all others go to T; for
        // example, Microscope gives T + Microscope.
        return EIURI.create(localName.startsWith("ERO") ? "http://purl.obolibrary.org/obo/" + localName : T + localName);
    }
}
