/*
 * Turns each PubMed summary into a result of the ontology's document class, linked at the
 * article's page for its id.
 */
package org.dorrorix.search.provider.ncbi.pubmed;

import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBISearchProvider;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Searches NCBI's PubMed for publications: title as label, journal and date as highlight.
 */
public final class NCBIPubMedSearchProvider extends NCBISearchProvider {

    public NCBIPubMedSearchProvider(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        // Types the results with the document class constant rather than a vocabulary term.
        super("pubmed", dorrorixOntModel, EIOntConstants.DOCUMENT_URI, "http://www.ncbi.nlm.nih.gov/pubmed/", "NCBI PubMed");
    }

    @Override
    protected SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) {
        // The highlight joins source and publication date with a comma: Source "S" and PubDate "D"
        // give "S, D".
        return createSearchResult(sum, sum.getValue("Title"), sum.getValue("Source") + ", " + sum.getValue("PubDate"));
    }
}
