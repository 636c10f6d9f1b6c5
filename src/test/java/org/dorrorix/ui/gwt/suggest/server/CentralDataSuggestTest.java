package org.dorrorix.ui.gwt.suggest.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dorrorix.central.server.CentralContextListener;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.solr.search.SolrSearchProvider;
import org.dorrorix.ui.gwt.search.server.ModeContext;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Central mode: Solr stays the root provider; the data suggestions come from the central harvest. */
public class CentralDataSuggestTest {

    @Test
    public void suggestsCentrallyHarvestedResources() throws Exception {
        CentralContextListener listener = new CentralContextListener();
        ModeContext ctx = new ModeContext("central", null);
        try {
            listener.contextInitialized(ctx.event());
            assertTrue(ctx.spring.getBean("rootSearchProvider") instanceof SolrSearchProvider);
            ctx.spring.getBean(AsyncPollingDataHarvester.class).getDataHarvester().harvest();

            MockHttpServletRequest request = new MockHttpServletRequest(ctx.servletContext, "GET", "/search/datasuggest");
            request.addParameter("q", "\"imag\"");
            request.addParameter("callback", "cb");
            MockHttpServletResponse response = new MockHttpServletResponse();
            ctx.servlet(new DataSuggestJSONPServlet()).service(request, response);
            assertEquals("cb({id:\"null\",suggestions:[\"<B>Imag</B>ing Laboratory\",\"Imaging Laboratory\",\""
                    + "http://dorrorix.org/ontology/ero#CoreLaboratory\",\"in Core Laboratories\"]})",
                    response.getContentAsString().trim());
        } finally {
            ctx.close(listener);
        }
    }
}
