package org.dorrorix.ui.gwt.search.stemcell;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.test.PageHarness;
import org.junit.Test;

/** The stem cell search page in central mode, over a registry whose two nodes in service are stand-ins. */
public class CentralStemCellSearchPageIT {

    @Test
    public void listsTheCellLinesOfBothNodesWithTheirInstitution() throws Exception {
        RepositoryStandIn north = RepositoryStandIn.start(0);
        RepositoryStandIn south = RepositoryStandIn.start(0);
        // The helpers read StemCellSearchPageIT.page, so the central-mode harness must be assigned
        // there before any helper runs.
        StemCellSearchPageIT.page = PageHarness.start("central",
                StemCellSearchPageIT.write(StemCellSearchPageIT.config("central", north, south)), Collections.emptyMap());
        try {
            StemCellSearchPageIT.page.open("stemcell/index.html");
            assertEquals(List.of("Choose from dropdown", "LRRK2 G2019S <Genetic Alteration>", "SNCA triplication <Genetic Alteration>", ""),
                    StemCellSearchPageIT.options(2));
            // With the age restriction, column 1 must list one row from each node's institution,
            // in the order shown.
            StemCellSearchPageIT.dropdown(1).selectByVisibleText("40 to 59");
            StemCellSearchPageIT.search(1, "North Research Institute", "South Medical College");
            StemCellSearchPageIT.page.screenshot("stemcell-central");
        } finally {
            StemCellSearchPageIT.page.stop();
            north.stop();
            south.stop();
        }
    }
}
