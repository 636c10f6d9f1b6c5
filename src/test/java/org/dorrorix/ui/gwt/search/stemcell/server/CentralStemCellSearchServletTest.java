package org.dorrorix.ui.gwt.search.stemcell.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.dorrorix.ModeWebApp;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSparqlResult;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The stem cell search of central-web.xml over a registry whose two nodes in service are stand-ins. */
public class CentralStemCellSearchServletTest {

    @Test
    public void searchesEveryNodeInServiceWithTheInstitutionColumn() throws Exception {
        RepositoryStandIn north = RepositoryStandIn.start(0);
        RepositoryStandIn south = RepositoryStandIn.start(0);
        try (ModeWebApp app = new ModeWebApp("central", Map.of(
                EIAppsPropertyKeys.NODE_REGISTRY_FILE, NodeStemCellSearchServletTest.copy("node-registry.xml", north, south),
                EIAppsPropertyKeys.LOCAL_NODE_FILE, NodeStemCellSearchServletTest.copy("local-node.xml", north, south)))) {
            CentralStemCellSearchServlet servlet = (CentralStemCellSearchServlet) app.servlet("/stemcell/stemcellsearch");
            Map<String, Integer> rowsByInstitution = new TreeMap<String, Integer>();
            for (StemCellSparqlResult row : servlet.search(new StemCellSearchRequest("age=40-59", false)).getResultList()) {
                rowsByInstitution.merge(row.getInstitutionName(), 1, Integer::sum);
            }
            assertEquals(Map.of("North Research Institute", 1, "South Medical College", 1), rowsByInstitution);

            MockHttpServletResponse response = new MockHttpServletResponse();
            servlet.doGet(new MockHttpServletRequest("GET", "/stemcell/stemcellsearch"), response);
            String[] lines = response.getContentAsString().split("\r\n");
            assertEquals("Search criteria: none", lines[0]);
            assertTrue(lines[1].startsWith("Institution,Cell Line Provider,"));
            assertEquals(8, lines.length);
        } finally {
            north.stop();
            south.stop();
        }
    }
}
