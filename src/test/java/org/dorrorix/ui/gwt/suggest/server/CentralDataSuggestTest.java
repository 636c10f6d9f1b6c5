package org.dorrorix.ui.gwt.suggest.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.dorrorix.central.server.CentralContextListener;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.solr.search.SolrSearchProvider;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.ui.gwt.search.server.ModeContext;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Central mode: Solr stays the root provider; the data suggestions come from the central harvest of every node. */
public class CentralDataSuggestTest {

    /**
     * Namespace used to build the expected type URI and the property that narrows a query.
     */
    private static final String ERO = "http://dorrorix.org/ontology/ero#";

    @Test
    public void suggestsTheResourcesOfEveryHarvestedNode() throws Exception {
        CentralContextListener listener = new CentralContextListener();
        // Port 0 takes a free port, and the resulting address serves both as the node URL and as
        // the base of its institution URIs.
        RepositoryStandIn west = RepositoryStandIn.start(0);
        String url = west.getBaseUrl();
        // a second node in service before the harvest at start
        ModeContext ctx = new ModeContext("central", new BeanPostProcessor() {
            public Object postProcessAfterInitialization(Object bean, String name) {
                // Only the registry bean receives the node config, and every bean, changed or not,
                // is returned so the context keeps it.
                if (bean instanceof NodeRegistryService) {
                    try {
                        ((NodeRegistryService) bean).updateNodeConfig(new NodeConfig.NodeConfigBuilder(url, List.of(
                                new InstitutionConfig.InstitutionConfigBuilder(url + "i/", "West", EIURI.create(url + "i/west"))
                                        .build())).build());
                    } catch (Exception e) {
                        // The override declares no checked exception, so a failed update is
                        // rethrown unchecked and the context start fails.
                        throw new IllegalStateException(e);
                    }
                }
                return bean;
            }
        });
        try {
            listener.contextInitialized(ctx.event());
            assertTrue(ctx.spring.getBean("rootSearchProvider") instanceof SolrSearchProvider);
            // Harvests synchronously so the suggestions exist before the queries below run.
            ctx.spring.getBean(AsyncPollingDataHarvester.class).getDataHarvester().harvest();

            String bruno = suggest(ctx, "\"bruno\"", null);
            // Splitting on the quoted name gives 3 parts only when it occurs exactly twice in the
            // answer.
            assertEquals(bruno, 3, bruno.split("\"Bruno Lind\"").length);
            String labs = suggest(ctx, "\"imag\"", ERO + "location");
            // The expected order is the highlighted label, the plain label, the type URI and the
            // plural type label.
            assertTrue(labs, labs.startsWith("cb({id:\"null\",suggestions:[\"<B>Imag</B>ing Laboratory\",\"Imaging Laboratory\",\""
                    + ERO + "Laboratory\",\"in Laboratories\""));
            assertEquals(labs, 3, labs.split("\"Imaging Laboratory\"").length);
        } finally {
            // The repository is stopped before the context is closed, and both happen even when an
            // assertion fails.
            west.stop();
            ctx.close(listener);
        }
    }

    /**
     * The path is fixed; only the q, callback and optional prop parameters vary between calls.
     */
    private static String suggest(ModeContext ctx, String q, String prop) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(ctx.servletContext, "GET", "/search/datasuggest");
        request.addParameter("q", q);
        request.addParameter("callback", "cb");
        if (prop != null) {
            request.addParameter("prop", prop);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        ctx.servlet(new DataSuggestJSONPServlet()).service(request, response);
        return response.getContentAsString().trim();
    }
}
