/*
 * Indexes two Solr nodes once per class, then checks SearchResultRankMerger over a
 * MultiNodeSearchProvider of both nodes. It also checks SearchResultAugmenter, which queries node
 * A and fills properties from node B. Resource r2 is harvested into both nodes, so the merger sees
 * four hits but must report three distinct ones. Both nodes are shut down after all tests.
 */
package org.dorrorix.search.provider;

import static org.dorrorix.solr.SolrSearchTestSupport.INST_A;
import static org.dorrorix.solr.SolrSearchTestSupport.INST_B;
import static org.dorrorix.solr.SolrSearchTestSupport.resource;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.solr.SolrSearchTestSupport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Several nodes' Solr providers merged by rank, and results augmented from another provider. */
public class SearchResultMergeTest {

    /**
     * One support object per node, each with its own solrConfig and provider.
     */
    private static SolrSearchTestSupport nodeA;
    private static SolrSearchTestSupport nodeB;

    @BeforeClass
    public static void index() throws Exception {
        nodeA = new SolrSearchTestSupport();
        nodeB = new SolrSearchTestSupport();
        nodeA.harvest(INST_A, resource("r1", "Microscope Alpha", "Microscope", INST_A, "X"),
                resource("r2", "Microscope Beta", "Microscope", INST_A, "X"));
        nodeB.harvest(INST_B, resource("r2", "Microscope Beta", "Microscope", INST_B, "Y"),
                resource("r5", "Microscope Delta protocol", "Microscope", INST_B, "Y"));
    }

    @AfterClass
    public static void stop() {
        nodeA.solrConfig.shutdown();
        nodeB.solrConfig.shutdown();
    }

    @Test
    public void mergesByRankDropsDuplicatesAndTrimsToThePage() throws Exception {
        SearchResultRankMerger merger = new SearchResultRankMerger(new MultiNodeSearchProvider(
                Arrays.<SearchProvider>asList(nodeA.provider, nodeB.provider)));
        SearchRequest request = new SearchRequest(new SearchRequest.Term("microscope"));
        // Asks for the second page of size two, which is results 1 and 2 of the merged,
        // deduplicated list.
        request.setStartIndex(1);
        request.setMaxResults(2);
        SearchResultSet second = merger.query(request);
        // The merger must leave the caller's request unchanged, and the returned set reports the
        // requested start.
        assertEquals(1, request.getStartIndex());
        assertEquals(1, second.getStartIndex());
        assertEquals(3, second.getTotalCount());
        assertEquals(2, second.getResults().size());
        // Results on a page come in descending rank order.
        assertEquals(second.getResults().get(0).getRank() >= second.getResults().get(1).getRank(), true);

        request.setStartIndex(0);
        request.setMaxResults(1);
        SearchResultSet first = merger.query(request);
        assertEquals(1, first.getResults().size());
        Set<EIURI> all = new HashSet<EIURI>();
        for (SearchResultSet page : Arrays.asList(first, second)) {
            for (SearchResult result : page.getResults()) {
                all.add(result.getEntity().getURI());
            }
        }
        // The one result of the first page and the two of the second are all distinct, so the
        // pages neither overlap nor skip a result.
        assertEquals(3, all.size());
    }

    @Test
    public void addsTheLabelsTheAugmentersFind() throws Exception {
        // The map key's label serves as the property URI under which the matching labels from node
        // B are stored, as the beta check below shows.
        EIEntity protocols = EIEntity.create("http://example.org/test#protocols", "http://example.org/test#protocol");
        SearchResultAugmenter augmenter = new SearchResultAugmenter(nodeA.provider,
                Collections.<EIEntity, SearchProvider>singletonMap(protocols, nodeB.provider));
        SearchRequest request = new SearchRequest(new SearchRequest.Term("delta alpha"));
        SearchResult alpha = augmenter.query(new SearchRequest(new SearchRequest.Term("alpha"))).getResults().get(0);
        // Alpha is only in node A, so node B adds nothing to it.
        assertEquals(0, alpha.getDataTypeProperties().size());
        SearchResult beta = augmenter.query(new SearchRequest(new SearchRequest.Term("beta"))).getResults().get(0);
        assertEquals(Arrays.asList("Microscope Beta"),
                beta.getDataTypeProperties().get(EIURI.create("http://example.org/test#protocol")));
        // Node A, the base provider, has alpha but no delta, so asking for both words gives no
        // result.
        assertEquals(0, augmenter.query(request).getTotalCount());
    }
}
