/*
 * Runs CompositeLuceneProvider over a stub root provider whose results are whatever the field
 * yielded holds at query time. The model, indexer and DataSetAnalyzer are real. A query searches
 * what the root yields at that moment, so replacing yielded between queries changes what the next
 * query finds. The tests cover filtering by term and type binding, resource counts by class, and
 * counts by provider.
 */
package org.dorrorix.search.provider.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.ModelConfig;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.junit.Before;
import org.junit.Test;

/** The rules of the Lucene search over what a root provider yields, over the program's ontology. */
public class CompositeLuceneProviderTest {

    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    private static final String OBO = "http://purl.obolibrary.org/obo/";
    private static final EIEntity NORTH = EIEntity.create("http://127.0.0.1/i/north", "North");
    private static final EIEntity LAB = EIEntity.create("http://127.0.0.1/i/lab", "Stem Cell Core");

    /** The root provider: yields the result set it holds now. */
    private SearchResultSet yielded;
    private CompositeLuceneProvider provider;

    @Before
    public void setUp() throws IOException {
        // The lab itself has no providing lab, while the line and the protocol are provided by
        // LAB, which the provider counts later group by.
        yielded = set(result(LAB, "CoreLaboratory", null),
                result(EIEntity.create("http://127.0.0.1/i/line", "Fibroblast line"), "PrimaryCellLine", LAB),
                result(EIEntity.create("http://127.0.0.1/i/protocol", "Fibroblast reprogramming protocol"), "Protocol", LAB));
        // Only the protocol carries a description, so a term found only there, such as iPS, must
        // match the protocol alone.
        yielded.getResults().get(2).addDataTypeProperty(EIURI.create(ERO + "description"), "Makes iPS cells.");
        JenaEIOntModel model = new JenaEIOntModel(ModelConfig.ONTOLOGY_FILE);
        // Only query is used; both count methods return null, so the counts checked below come
        // from the composite provider itself.
        SearchProvider root = new SearchProvider() {
            public SearchResultSet query(SearchRequest request) {
                return yielded;
            }

            public ClassCountResult getResourceCount(SearchRequest request) {
                return null;
            }

            public ClassCountResult getProviderTypeCount(SearchRequest request) {
                return null;
            }
        };
        provider = new CompositeLuceneProvider(model, root, new LuceneSearchProviderIndexer(model));
        provider.setModelUsageCache(new DataSetAnalyzer(model));
    }

    /**
     * Every result belongs to institution NORTH; the type's URI is the ERO name, and its label is
     * the bare name.
     */
    private static SearchResult result(EIEntity entity, String type, EIEntity lab) {
        return new SearchResult(entity, EIEntity.create(ERO + type, type), NORTH, lab);
    }

    private static SearchResultSet set(SearchResult... results) {
        SearchResultSet set = new SearchResultSet(new SearchRequest());
        for (SearchResult result : results) {
            set.getResults().add(result);
        }
        return set;
    }

    private List<String> find(String term, String type) throws IOException {
        // A null term or type means the request has no term or no binding at all.
        SearchRequest request = new SearchRequest(term == null ? null : new SearchRequest.Term(term));
        request.setBinding(type == null ? null : new SearchRequest.TypeBinding(EIURI.create(type)));
        // Sorting by label makes the expected lists fixed.
        request.setSortOrder(SearchRequest.SearchSortOrder.LABEL);
        List<String> labels = new ArrayList<String>();
        for (SearchResult result : provider.query(request).getResults()) {
            labels.add(result.getEntity().getLabel());
        }
        return labels;
    }

    @Test
    public void termAndBindingOverTheDataYieldedLast() throws IOException {
        // All words of a term must match: "fibroblast" finds two labels, but "fibroblast protocol"
        // finds only the label holding both words.
        assertEquals("[Fibroblast line, Fibroblast reprogramming protocol]", find("fibroblast", null).toString());
        assertEquals("[Fibroblast reprogramming protocol]", find("fibroblast protocol", null).toString());
        assertEquals("[Fibroblast reprogramming protocol]", find("iPS", null).toString());
        // A term with an unbalanced parenthesis still runs, and the binding keeps only the
        // Protocol result.
        assertEquals("[Fibroblast reprogramming protocol]", find("(stem cell", ERO + "Protocol").toString());
        assertEquals("[Fibroblast line]", find(null, OBO + "OBI_0000272").toString());

        // After the root's data is replaced, the earlier results are gone, so fibroblast no longer
        // matches anything.
        yielded = set(result(LAB, "CoreLaboratory", null),
                result(EIEntity.create("http://127.0.0.1/i/lab-2", "Imaging Lab"), "Laboratory", null));
        assertEquals("[]", find("fibroblast", null).toString());
        // Both the Laboratory result and the CoreLaboratory result fall under this binding.
        assertEquals("[Imaging Lab, Stem Cell Core]", find(null, OBO + "ERO_0000002").toString());
    }

    @Test
    public void classAndProviderCounts() throws IOException {
        SearchRequest request = new SearchRequest();
        ClassCountResult top = provider.getResourceCount(request);
        // Unbound, the count covers all three results and splits them by top class, one each.
        assertEquals(3, top.getClassCount().getCount());
        assertEquals("[Cell lines: 1, Laboratories and cores: 1, Protocols: 1]", labelsAndCounts(top));

        request.setBinding(new SearchRequest.TypeBinding(EIURI.create(ERO + "CellLine")));
        ClassCountResult cellLines = provider.getResourceCount(request);
        assertEquals(1, cellLines.getClassCount().getCount());
        // Bound to CellLine, the primary count is the bound class, and the sub-counts list the
        // subclass the result belongs to.
        assertEquals("Cell lines", cellLines.getPrimaryClassCount().getEntity().getLabel());
        assertEquals("[Primary Cell Line: 1]", labelsAndCounts(cellLines));

        ClassCountResult labs = provider.getProviderTypeCount(new SearchRequest(new SearchRequest.Term("fibroblast")));
        // Provider counts have no primary class; they group the two fibroblast results by their
        // providing lab.
        assertNull(labs.getPrimaryClassCount());
        assertEquals("[Stem Cell Core: 2]", labelsAndCounts(labs));
    }

    /**
     * Formats each sub-count as "label: count", in the order returned.
     */
    private static String labelsAndCounts(ClassCountResult counts) {
        List<String> list = new ArrayList<String>();
        for (CountResult count : counts.getSubClassCounts()) {
            list.add(count.getEntity().getLabel() + ": " + count.getCount());
        }
        return list.toString();
    }
}
