package org.dorrorix.services.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServlet;

import org.dorrorix.ModeWebApp;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AboutServiceTest {

    /**
     * Sets the servlet path and the path info separately, as a container would split
     * "/about/version", since the servlet sees only what the request reports.
     */
    private static MockHttpServletResponse get(HttpServlet servlet, String pathInfo) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/about" + pathInfo);
        request.setServletPath("/about");
        request.setPathInfo(pathInfo);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    @Test
    public void answersVersionAndInformationAtItsPath() throws Exception {
        try (ModeWebApp app = new ModeWebApp("central")) {
            HttpServlet servlet = app.servlet("/about/*");
            MockHttpServletResponse version = get(servlet, "/version");
            assertEquals(200, version.getStatus());
            assertTrue(version.getContentAsString(), version.getContentAsString().matches("\\d+\\.\\d+.*"));

            String information = get(servlet, "/").getContentAsString();
            // The information text must begin with the product name, the exact version string
            // returned above, and " (built ".
            assertTrue(information, information.startsWith("Dorrorix " + version.getContentAsString() + " (built "));
            // Shuts down the node registry singleton used while the app ran, so its state does not
            // carry into other tests.
            NodeRegistryService.getInstance().shutDown();
        }
    }
}
