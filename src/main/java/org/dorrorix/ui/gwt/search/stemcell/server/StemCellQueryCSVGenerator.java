package org.dorrorix.ui.gwt.search.stemcell.server;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchHelper;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSparqlResult;
import org.dorrorix.ui.gwt.search.stemcell.Vocabulary;
import org.dorrorix.ui.gwt.search.stemcell.widgets.ResultsHeaders;

/**
 * Writes stem cell search results as CSV (RFC 4180): the criteria line, the institution line when
 * the search was limited to one, the header line, then one line for each cell line. The columns
 * are those of {@link ResultsHeaders}, each column with sub-columns given as its sub-columns; the
 * institution column only in central mode. Several values in one field are joined by "; ".
 */
public class StemCellQueryCSVGenerator {

    private static final String EOL = "\r\n";
    private static final ResultsHeaders[] COLUMNS = {
        ResultsHeaders.institutionName, ResultsHeaders.cellLineProvider, ResultsHeaders.humanSubjectLabel,
        ResultsHeaders.humanSubjectUrl, ResultsHeaders.sex, ResultsHeaders.ethnicity, ResultsHeaders.diagnosis,
        ResultsHeaders.geneticAlteration, ResultsHeaders.cellLineType, ResultsHeaders.cellLineLabel,
        ResultsHeaders.cellLineUrl};

    private final boolean isCentral;

    public StemCellQueryCSVGenerator(boolean isCentral) {
        this.isCentral = isCentral;
    }

    /**
     * @param baseSearchUrl the search page the URL columns link into; "" for the URIs themselves
     * @param institutionName the institution the search was limited to, or null
     * @param criteria the search's restrictions
     */
    public String generateCsv(List<StemCellSparqlResult> results, String baseSearchUrl, String institutionName, String criteria) {
        StringBuilder csv = new StringBuilder();
        csv.append(field("Search criteria: " + criteria)).append(EOL);
        if (institutionName != null) {
            csv.append(field("Results limited to " + institutionName)).append(EOL);
        }
        for (int i = isCentral ? 0 : 1; i < COLUMNS.length; i++) {
            csv.append(i > (isCentral ? 0 : 1) ? "," : "").append(field(COLUMNS[i].getLabel()));
        }
        csv.append(EOL);
        for (StemCellSparqlResult row : results) {
            for (EIEntity cellLine : row.getIpsCellLines()) {
                line(csv, row, Vocabulary.ipsCellType, cellLine, baseSearchUrl);
            }
            for (EIEntity cellLine : row.getPrimaryCellLines()) {
                line(csv, row, Vocabulary.primaryCellLineType, cellLine, baseSearchUrl);
            }
        }
        return csv.toString();
    }

    private void line(StringBuilder csv, StemCellSparqlResult row, Vocabulary type, EIEntity cellLine, String baseSearchUrl) {
        if (isCentral) {
            csv.append(field(row.getInstitutionName())).append(',');
        }
        csv.append(field(row.getLocation().getLabel())).append(',')
           .append(field(row.getHumanSubjectName())).append(',')
           .append(field(StemCellSearchHelper.makeCentralSearchLink(baseSearchUrl, row.getHumanSubjectURI().toString()))).append(',')
           .append(field(row.getGender())).append(',')
           .append(field(String.join("; ", row.getEthnicityList()))).append(',')
           .append(field(String.join("; ", row.getDiagnosisList()))).append(',')
           .append(field(String.join("; ", row.getMutationList()))).append(',')
           .append(field(type.getEntity().getLabel())).append(',')
           .append(field(cellLine.getLabel())).append(',')
           .append(field(StemCellSearchHelper.makeCentralSearchLink(baseSearchUrl, cellLine.getURI().toString())))
           .append(EOL);
    }

    /** The value, in double quotes (doubled inside) when it holds a comma, a quote or a line break. */
    static String field(String value) {
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
