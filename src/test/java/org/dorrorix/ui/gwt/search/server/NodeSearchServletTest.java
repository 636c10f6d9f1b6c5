/*
 * Tests the search servlet of institution mode over a ModeContext, after the harvest run at
 * startup has finished. The listener is started before the harvester bean is fetched. An explicit
 * harvest call blocks until the initial data is in. One authenticated session, created once, is
 * passed to every servlet call. The tests share this indexed data, and the outside-data-sets test
 * also rewrites the shared configuration file.
 */
package org.dorrorix.ui.gwt.search.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.institution.server.InstitutionContextListener;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.stubs.NCBINIFStandIn;
import org.dorrorix.ui.gwt.search.rpc.ClientSearchResultSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Institution mode: the local repository harvested at start, searched through the search service. */
public class NodeSearchServletTest {

    /**
     * Namespace prefix for type bindings; request(null, "Laboratory") binds to this prefix plus
     * "Laboratory".
     */
    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    private static ModeContext ctx;
    /**
     * Created eagerly so that close() can hand the same listener to contextDestroyed.
     */
    private static InstitutionContextListener listener = new InstitutionContextListener();
    private static NodeSearchServlet servlet;
    private static AsyncPollingDataHarvester harvester;
    private static String session;

    @BeforeClass
    public static void start() throws Exception {
        ctx = new ModeContext("institution", null);
        listener.contextInitialized(ctx.event());
        harvester = ctx.spring.getBean(AsyncPollingDataHarvester.class);
        harvester.getDataHarvester().harvest(); // waits for the harvest at start
        servlet = ctx.servlet(new NodeSearchServlet());
        // A session from the singleton authentication manager; the servlet checks it on each call,
        // as the invalid-session case in answersTheOtherCalls shows.
        session = AuthenticationManager.getInstance().logIn();
    }

    @AfterClass
    public static void stop() throws Exception {
        ctx.close(listener);
    }

    /**
     * A null term builds a request with no search term, so a type binding alone selects resources;
     * a null type adds no binding.
     */
    private static SearchRequest request(String term, String type) {
        SearchRequest request = new SearchRequest(term == null ? null : new SearchRequest.Term(term));
        if (type != null) {
            request.setBinding(new SearchRequest.TypeBinding(EIURI.create(ERO + type)));
        }
        return request;
    }

    /**
     * Labels in the order the servlet returned them, so assertions also check sort order.
     */
    private static List<String> labels(ClientSearchResultSet results) {
        List<String> labels = new ArrayList<String>();
        for (SearchResult r : results.getResultSet().getResults()) {
            labels.add(r.getEntity().getLabel());
        }
        return labels;
    }

    @Test
    public void harvestAtStartIndexesPublishedResourcesOnly() throws Exception {
        assertTrue(harvester.getDataHarvester().hasInitialData());
        // The first hit for "microscope" must carry its institution and providing lab as well as
        // its own label.
        SearchResult microscope = servlet.search(session, request("microscope", null)).getResultSet().getResults().get(0);
        assertEquals("Confocal microscope user guide", microscope.getEntity().getLabel());
        assertEquals("North Research Institute", microscope.getInstitution().getLabel());
        assertEquals("Imaging Laboratory", microscope.getProvider().getLabel());
        // These terms must match nothing in the harvested index.
        assertEquals(0, servlet.search(session, request("cytometer", null)).getResultSet().getTotalCount());
        assertEquals(0, servlet.search(session, request("NU-iPS-DRAFT", null)).getResultSet().getTotalCount());
    }

    @Test
    public void searchBindsTypeFiltersSortsAndPages() throws Exception {
        SearchRequest labs = request(null, "Laboratory");
        // Sorting by label gives the two labs in alphabetical order, and the binding entity's
        // label echoes the bound type.
        labs.setSortOrder(SearchRequest.SearchSortOrder.LABEL);
        ClientSearchResultSet results = servlet.search(session, labs);
        assertEquals(Arrays.asList("Imaging Laboratory", "Stem Cell Core"), labels(results));
        assertEquals("Laboratory", results.getBindingEntity().getLabel());
        // Start index 1 with at most 1 result returns only the second lab, while the total count
        // stays 2, the size of the full match set.
        labs.setStartIndex(1);
        labs.setMaxResults(1);
        results = servlet.search(session, labs);
        assertEquals(Arrays.asList("Stem Cell Core"), labels(results));
        assertEquals(2, results.getResultSet().getTotalCount());
        // Restricting providers to an institution outside the repository leaves no match.
        labs.setProviderInstitutionList(Arrays.asList(EIURI.create("http://example.org/elsewhere")));
        assertEquals(0, servlet.search(session, labs).getResultSet().getTotalCount());
    }

    @Test
    public void countsResourcesByClassAndByProvider() throws Exception {
        // The Laboratory binding reports its class label, a count of 2, and Core Laboratory as its
        // first subclass count.
        ClassCountResult labs = servlet.getResourceCounts(session, request(null, "Laboratory"));
        assertEquals("Laboratories and cores", labs.getPrimaryClassCount().getEntity().getLabel());
        assertEquals(2, labs.getClassCount().getCount());
        assertEquals("Core Laboratory", labs.getSubClassCounts().first().getEntity().getLabel());
        // The list form of the call returns one result per request.
        assertEquals(2, servlet.getResourceCounts(session, Arrays.asList(request(null, "Laboratory"),
                request(null, "CoreLaboratory"))).size());
        // Provider counts for CellLine list providers as subclass counts, the first being the core
        // with 3 cell lines.
        ClassCountResult providers = servlet.getProviderTypeCounts(session, request(null, "CellLine"));
        assertEquals("Stem Cell Core", providers.getSubClassCounts().first().getEntity().getLabel());
        assertEquals(3, providers.getSubClassCounts().first().getCount());
    }

    @Test
    public void outsideDataSetsAnswerThroughTheSearchService() throws Exception {
        NCBINIFStandIn ncbi = NCBINIFStandIn.start(0);
        try {
            Properties config = new Properties();
            // Starting from the current file keeps the mode's settings and only adds the two
            // outside service URLs; these remain in effect for later tests in the class.
            try (InputStream in = Files.newInputStream(ctx.dir.resolve("test.properties"))) {
                config.load(in);
            }
            config.setProperty("NCBI_EUTILS_URL", ncbi.getBaseUrl() + "entrez/eutils/");
            config.setProperty("NIF_SEARCH_URL", ncbi.getBaseUrl() + "nif/search");
            ctx.writeConfig(config);
            for (SearchRequest.DataSet dataSet : Arrays.asList(SearchRequest.DataSet.PUBS,
                    SearchRequest.DataSet.GENES, SearchRequest.DataSet.NIF_RESOURCES)) {
                // GENES gets "shha" and the other data sets "zebrafish" as matching terms;
                // "unicorn" must match nothing in each.
                SearchRequest found = request(dataSet == SearchRequest.DataSet.GENES ? "shha" : "zebrafish", null);
                found.setDataSet(dataSet);
                assertTrue(dataSet.name(), servlet.search(session, found).getResultSet().getTotalCount() > 0);
                SearchRequest none = request("unicorn", null);
                none.setDataSet(dataSet);
                assertEquals(0, servlet.search(session, none).getResultSet().getTotalCount());
            }
        } finally {
            ncbi.stop();
        }
    }

    @Test
    public void answersTheOtherCalls() throws Exception {
        assertEquals(SearchCategories.searchCategories().size(), servlet.getTopLevelSearchCategories().size());
        assertTrue(servlet.getFailedHarvesterInstitutions().isEmpty());
        assertEquals(Boolean.TRUE, servlet.reloadProperties());
        assertEquals("http://127.0.0.1:8093/i/", servlet.getGlobalNamespace());
        assertEquals("STATUS_OK", servlet.getNodeStatusForInstance(EIURI.create("http://x.org/i/1")));
        try {
            // An unknown session must throw ExternalServiceException of type INVALID_SESSION;
            // fail() catches a call that returns normally.
            servlet.search("no-such-session", request("microscope", null));
            fail();
        } catch (ExternalServiceException e) {
            assertEquals(ExternalServiceExceptionType.INVALID_SESSION, e.getExceptionType());
        }
    }
}
