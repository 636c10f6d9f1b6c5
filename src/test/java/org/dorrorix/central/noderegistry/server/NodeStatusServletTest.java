/*
 * Calls the central mode's node-status servlet directly with mock GET requests. A new ModeWebApp
 * is built for each test, and after each test both the app and the node-registry singleton are
 * closed. With no nodeUrl the servlet answers an HTML page. The page lists every node, including
 * the out-of-service one, each with a link back to the servlet, marks the global node, and shows
 * the version spans. With a nodeUrl it shows that node's details, and a URL not in the registry
 * gives a 500 error that names it.
 */
package org.dorrorix.central.noderegistry.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServlet;

import org.dorrorix.ModeWebApp;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class NodeStatusServletTest {

    private ModeWebApp app;
    private HttpServlet servlet;

    @Before
    public void start() throws Exception {
        app = new ModeWebApp("central");
        servlet = app.servlet("/node-status");
    }

    @After
    public void stop() throws Exception {
        NodeRegistryService.getInstance().shutDown();
        app.close();
    }

    private MockHttpServletResponse get(String nodeUrl) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/node-status");
        if (nodeUrl != null) {
            request.addParameter("nodeUrl", nodeUrl);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    @Test
    public void showsEveryNodeWithItsInstitutionsAndStatus() throws Exception {
        MockHttpServletResponse response = get(null);
        assertEquals(200, response.getStatus());
        assertEquals("text/html", response.getContentType());
        String html = response.getContentAsString();
        // Each node links back to this servlet through a relative query with its URL as nodeUrl.
        assertTrue(html, html.contains("<a href=\"?nodeUrl=http://127.0.0.1:8092/\">http://127.0.0.1:8092/</a>"));
        assertTrue(html.contains("East Biology Center"));
        assertTrue(html.contains("<td>STATUS_OUT_OF_SERVICE</td>"));
        assertTrue(html.contains("http://127.0.0.1:8093/</a> (global)"));
        String ontVersion = app.getSpringContext().getBean(EIOntModel.class).getVersion();
        // The ontology version shown must equal the one reported by the Spring context's ontology
        // model.
        assertTrue(html.contains("<span id=\"ontVersion\">" + ontVersion + "</span>"));
        assertTrue(html.contains("<span id=\"appVersion\">Dorrorix "));
    }

    @Test
    public void showsOneNodesDetailsAndFailsForAnUnknownNode() throws Exception {
        String html = get("http://127.0.0.1:8091/").getContentAsString();
        assertTrue(html, html.contains("<h2 id=\"nodeUrl\">http://127.0.0.1:8091/</h2>"));
        assertTrue(html.contains("<td>http://127.0.0.1:8091/i/south</td>"));
        assertTrue(html.contains("<td>tributary</td>"));
        // The detail page shows only the chosen node, so the north institution must be absent.
        assertFalse(html.contains("North Research Institute"));

        MockHttpServletResponse unknown = get("http://127.0.0.1:9999/");
        assertEquals(500, unknown.getStatus());
        assertTrue(unknown.getErrorMessage().contains("http://127.0.0.1:9999/"));
    }
}
