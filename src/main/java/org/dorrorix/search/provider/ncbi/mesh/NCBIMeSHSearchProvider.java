/*
 * Turns each summary of NCBI's MeSH database into a result of the ontology's subject heading
 * class, linked at the heading's page.
 */
package org.dorrorix.search.provider.ncbi.mesh;

import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBISearchProvider;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Searches NCBI's medical subject headings: heading as label, scope note as highlight.
 */
public final class NCBIMeSHSearchProvider extends NCBISearchProvider {

    public NCBIMeSHSearchProvider(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        // The MeSH page URL plus a summary's id becomes the result URI and link.
        super("mesh", dorrorixOntModel, EIURI.create(ERO.subjectHeading.getURI()), "http://www.ncbi.nlm.nih.gov/mesh/", "NCBI MeSH");
    }

    @Override
    protected SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) {
        // Only the first DS_MeshTerms item is used as the label; when there is no scope note, the
        // highlight is null.
        return createSearchResult(sum, sum.getValue("DS_MeshTerms"), sum.getValue("DS_ScopeNote"));
    }
}
