/*
 * Checks StemCellQueryCSVGenerator on a single result row: a subject whose label holds a comma and
 * quotes, one iPS and one primary cell line, and two ethnicities. Output is split at CRLF and
 * compared line by line, for the central layout with an Institution column and for the node layout
 * with its limit line.
 */
package org.dorrorix.ui.gwt.search.stemcell.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSparqlResult;
import org.junit.Test;

public class StemCellQueryCSVGeneratorTest {

    private static List<StemCellSparqlResult> rows() {
        StemCellSparqlResult row = new StemCellSparqlResult(EIEntity.create("http://n/i/s1", "Donor, \"one\""),
                EIEntity.create("http://n/i/lab", "Lab"), "North");
        row.getIpsCellLines().add(EIEntity.create("http://n/i/c1", "C1"));
        row.getPrimaryCellLines().add(EIEntity.create("http://n/i/c2", "C2"));
        row.getEthnicityList().addAll(List.of("E1", "E2"));
        return List.of(row);
    }

    @Test
    public void institutionColumnOnlyInCentral() {
        // true selects the central layout; the arguments after the rows are the link base path,
        // the institution to limit to (null for none) and the criteria text.
        String[] central = new StemCellQueryCSVGenerator(true).generateCsv(rows(), "", null, "none").split("\r\n");
        assertTrue(central[1].startsWith("Institution,Cell Line Provider,"));
        assertTrue(central[2].startsWith("North,Lab,"));
        String[] node = new StemCellQueryCSVGenerator(false).generateCsv(rows(), "", "North", "none").split("\r\n");
        assertEquals("Results limited to North", node[1]);
        assertTrue(node[2].startsWith("Cell Line Provider,"));
        assertTrue(node[3].startsWith("Lab,"));
    }

    @Test
    public void oneLinePerCellLineWithQuotedFieldsAndJoinedValues() {
        String[] lines = new StemCellQueryCSVGenerator(false)
                .generateCsv(rows(), "/search", null, "Sex: Male, Genetic alteration: X").split("\r\n");
        // The criteria contain commas, so the whole line is quoted.
        assertEquals("\"Search criteria: Sex: Male, Genetic alteration: X\"", lines[0]);
        // Inner quotes are doubled, links are the base path plus "#inst?uri=" and the URI,
        // ethnicities are joined with "; ", and absent fields stay empty.
        assertEquals("Lab,\"Donor, \"\"one\"\"\",/search#inst?uri=http://n/i/s1,,E1; E2,,,iPS Cell Line,C1,"
                + "/search#inst?uri=http://n/i/c1", lines[2]);
        assertTrue(lines[3].contains(",Primary Cell Line,C2,"));
        // Four lines: criteria, header, and one line each for C1 and C2.
        assertEquals(4, lines.length);
    }
}
