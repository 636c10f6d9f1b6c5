/*
 * Calls the central mode's list-config servlet directly with mock GET requests. A new ModeWebApp
 * is built before each test; after each test the node-registry singleton is shut down and the app
 * is closed. The type parameter chooses what is listed, nodes or institutions, in any letter case.
 * A missing, empty or unknown type gives a 400 error whose message tells which of these occurred.
 */
package org.dorrorix.central.noderegistry.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServlet;

import org.dorrorix.ModeWebApp;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ListConfigServletTest {

    private ModeWebApp app;
    private HttpServlet servlet;

    @Before
    public void start() throws Exception {
        app = new ModeWebApp("central");
        servlet = app.servlet("/list-config");
    }

    @After
    public void stop() throws Exception {
        NodeRegistryService.getInstance().shutDown();
        app.close();
    }

    private MockHttpServletResponse get(String type) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/list-config");
        // A null type sends no parameter at all, which the servlet reports differently from an
        // empty value.
        if (type != null) {
            request.addParameter("type", type);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    @Test
    public void listsTheNodesAndInstitutionsInServiceInAnyCase() throws Exception {
        MockHttpServletResponse nodes = get("Nodes");
        assertEquals(200, nodes.getStatus());
        String xml = nodes.getContentAsString();
        // The listing must open with the node on 8090, so this also checks the XML's opening
        // elements and their nesting.
        assertTrue(xml, xml.contains("<nodeConfigs><nodeList><node><nodeUrl>http://127.0.0.1:8090/</nodeUrl>"));
        assertTrue(xml.contains("<nodeUrl>http://127.0.0.1:8091/</nodeUrl>"));
        // The node on 8092 is out of service, so no trace of that port may appear anywhere in the
        // listing.
        assertFalse("out of service", xml.contains("8092"));

        String institutions = get("INSTITUTIONS").getContentAsString();
        assertTrue(institutions, institutions.contains("<label>North Research Institute</label>"));
        assertTrue(institutions.contains("<label>South Medical College</label>"));
        // Only institutions in service are listed, and this one must not appear.
        assertFalse(institutions.contains("East Biology Center"));
    }

    @Test
    public void missingEmptyOrUnknownTypeIsABadRequestWithItsMessage() throws Exception {
        // Each get builds a fresh request, so the status and the message come from separate calls.
        assertEquals(400, get(null).getStatus());
        assertTrue(get(null).getErrorMessage().startsWith("Missing query parameter"));
        assertEquals(400, get("").getStatus());
        assertTrue(get("").getErrorMessage().startsWith("Missing value for type"));
        assertEquals(400, get("groups").getStatus());
        assertTrue(get("groups").getErrorMessage().startsWith("Incorrect type"));
    }
}
