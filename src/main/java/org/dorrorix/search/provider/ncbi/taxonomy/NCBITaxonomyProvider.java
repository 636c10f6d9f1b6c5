package org.dorrorix.search.provider.ncbi.taxonomy;

import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBIEUtilsClient;

/**
 * Client of NCBI's taxonomy database through the E-utilities, with the reading of its summaries.
 */
public class NCBITaxonomyProvider extends NCBIEUtilsClient {

    /** The taxonomy browser's page of an organism, less its id. */
    public static final String BROWSER_URL = "http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=";

    public NCBITaxonomyProvider() {
        super("taxonomy");
    }

    /**
     * An organism's summary: its browser page, its common name as label (the scientific name when
     * it has none) and its scientific name.
     */
    public static class TaxonomySummary {
        public final String url;
        public final String label;
        public final ESummary.Item sciName;

        public TaxonomySummary(ESummary.ESummaryResult sum) {
            url = BROWSER_URL + sum.id;
            sciName = sum.getItem("ScientificName");
            String commonName = sum.getValue("CommonName");
            label = commonName == null || commonName.isEmpty() ? sciName.value : commonName;
        }
    }
}
