/*
 * Indexes a few harvested resources once into embedded Solr and queries them through the search
 * provider. The queries cover term matching and highlighting, type bindings that take in
 * subclasses, filtering by institution, sorting and paging, and class and provider counts. The
 * shared index is read-only for most tests. The last test uses its own support instance to show
 * that a new harvest from one institution replaces that institution's earlier resources.
 */
package org.dorrorix.solr;

import static org.dorrorix.solr.SolrSearchTestSupport.INST_A;
import static org.dorrorix.solr.SolrSearchTestSupport.INST_B;
import static org.dorrorix.solr.SolrSearchTestSupport.resource;
import static org.dorrorix.solr.SolrSearchTestSupport.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Indexing harvested resources into embedded Solr and searching them. */
public class SolrSearchProviderTest {

    /**
     * Shared by every test in the class and shut down after the last one.
     */
    private static SolrSearchTestSupport solr;

    @BeforeClass
    public static void index() throws Exception {
        solr = new SolrSearchTestSupport();
        // Four resources: three from institution A at labs X and Y, and one from institution B at
        // lab Z. Three of the labels contain the word microscope.
        solr.harvest(INST_A, resource("r1", "Confocal microscope Alpha", "Confocal", INST_A, "X"),
                resource("r2", "Light microscope Beta", "Microscope", INST_A, "Y"),
                resource("r3", "Anti-actin antibody", "Antibody", INST_A, "X"));
        solr.harvest(INST_B, resource("r4", "Mouse microscope Gamma", "Microscope", INST_B, "Z"));
    }

    @AfterClass
    public static void stop() {
        solr.solrConfig.shutdown();
    }

    private static SearchRequest request(String term) {
        // A null term builds a request with no term, which the binding and count tests use to
        // match everything under a class.
        return new SearchRequest(term == null ? null : new SearchRequest.Term(term));
    }

    private static List<String> labels(SearchResultSet results) {
        List<String> labels = new ArrayList<String>();
        for (SearchResult r : results.getResults()) {
            labels.add(r.getEntity().getLabel());
        }
        return labels;
    }

    @Test
    public void termMatchesEveryWordAndHighlights() throws Exception {
        SearchResultSet results = solr.provider.query(request("microscope"));
        // The three labels containing microscope, whatever their case.
        assertEquals(3, results.getTotalCount());
        assertTrue(results.getResults().get(0).getHighlight().contains("<em>"));
        // Matching ignores case, and every word of the term must occur: only r4 has both mouse and
        // microscope, and no label has both microscope and antibody.
        assertEquals(Arrays.asList("Mouse microscope Gamma"), labels(solr.provider.query(request("MOUSE microscope"))));
        assertEquals(0, solr.provider.query(request("microscope antibody")).getTotalCount());
    }

    @Test
    public void typeBindingFindsSubclassesAndInstitutionsFilter() throws Exception {
        SearchRequest request = request(null);
        request.setBinding(new SearchRequest.TypeBinding(uri("Microscope")));
        // The Microscope binding also counts r1, because Confocal is below Microscope in the test
        // ontology; the Confocal binding then keeps only r1.
        assertEquals(3, solr.provider.query(request).getTotalCount());
        request.setBinding(new SearchRequest.TypeBinding(uri("Confocal")));
        assertEquals(Arrays.asList("Confocal microscope Alpha"), labels(solr.provider.query(request)));

        request = request("microscope");
        // Limiting the search to institution B leaves r4, whose institution, provider and type
        // come back with their labels.
        request.setProviderInstitutionList(Arrays.asList(INST_B.getURI()));
        SearchResult only = solr.provider.query(request).getResults().get(0);
        assertEquals("Institution B", only.getInstitution().getLabel());
        assertEquals("Lab Z", only.getProvider().getLabel());
        assertEquals("Microscope", only.getType().getLabel());
    }

    @Test
    public void sortsAndPages() throws Exception {
        SearchRequest request = request("microscope");
        request.setSortOrder(SearchRequest.SearchSortOrder.LABEL);
        assertEquals(Arrays.asList("Confocal microscope Alpha", "Light microscope Beta", "Mouse microscope Gamma"),
                labels(solr.provider.query(request)));
        // A start index of 1 with one result per page returns the second label in label order,
        // while the total still counts all three matches.
        request.setStartIndex(1);
        request.setMaxResults(1);
        SearchResultSet page = solr.provider.query(request);
        assertEquals(Arrays.asList("Light microscope Beta"), labels(page));
        assertEquals(3, page.getTotalCount());
        assertEquals(1, page.getStartIndex());
    }

    @Test
    public void countsClassesAlongTheHierarchy() throws Exception {
        SearchRequest request = request(null);
        request.setBinding(new SearchRequest.TypeBinding(uri("Microscope")));
        ClassCountResult counts = solr.provider.getResourceCount(request);
        // The count under Microscope covers r1, r2 and r4; Instrument is reported as the primary
        // class, and there is one superclass count.
        assertEquals(3, counts.getClassCount().getCount());
        assertTrue(counts.getClassCount().hasSubEntity());
        assertEquals("Instrument", counts.getPrimaryClassCount().getEntity().getLabel());
        assertEquals(1, counts.getSuperClassCounts().size());
        CountResult confocal = counts.getSubClassCounts().first();
        assertEquals("Confocal Microscope", confocal.getEntity().getLabel());
        assertEquals(1, confocal.getCount());

        // This class is built by uri in the obo namespace from its ERO prefix; it has no primary
        // class count but still covers the same three resources, with one subclass count.
        request.setBinding(new SearchRequest.TypeBinding(uri("ERO_0000004")));
        counts = solr.provider.getResourceCount(request);
        assertNull(counts.getPrimaryClassCount());
        assertEquals(3, counts.getClassCount().getCount());
        assertEquals(1, counts.getSubClassCounts().size());
    }

    @Test
    public void countsProviders() throws Exception {
        ClassCountResult counts = solr.provider.getProviderTypeCount(request("microscope"));
        assertEquals(3, counts.getClassCount().getCount());
        // Each lab appears once with its label, URI and a count of one, in the string form of the
        // subclass count set.
        assertEquals("[Lab X <http://example.org/test#X>: 1, Lab Y <http://example.org/test#Y>: 1, "
                + "Lab Z <http://example.org/test#Z>: 1]", counts.getSubClassCounts().toString());
    }

    @Test
    public void aNewHarvestReplacesTheSourcesResources() throws Exception {
        // A second support instance, which is shut down in finally even when an assertion fails.
        SolrSearchTestSupport other = new SolrSearchTestSupport();
        try {
            other.harvest(INST_A, resource("r1", "Old label", "Microscope", INST_A, "X"),
                    resource("r2", "Gone", "Microscope", INST_A, "X"));
            other.harvest(INST_B, resource("r4", "Kept", "Microscope", INST_B, "X"));
            other.harvest(INST_A, resource("r1", "New label", "Microscope", INST_A, "X"));
            // Harvesting institution A again drops r2 and relabels r1, while institution B's r4
            // stays; in label order, Kept comes before New label.
            assertEquals(Arrays.asList("Kept", "New label"), labels(other.provider.query(sorted())));
        } finally {
            other.solrConfig.shutdown();
        }
    }

    private static SearchRequest sorted() {
        SearchRequest request = request(null);
        request.setSortOrder(SearchRequest.SearchSortOrder.LABEL);
        return request;
    }
}
