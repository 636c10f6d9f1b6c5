/*
 * Turns each summary of NCBI's probe database into a result of the ontology's probe class, linked
 * at the probe's page.
 */
package org.dorrorix.search.provider.ncbi.probe;

import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBISearchProvider;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Searches NCBI's probe database: probe name as label, description as highlight.
 */
public final class NCBIProbeSearchProvider extends NCBISearchProvider {

    public NCBIProbeSearchProvider(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        // The probe page URL plus a summary's id becomes the result URI and link.
        super("probe", dorrorixOntModel, EIURI.create(ERO.probe.getURI()), "http://www.ncbi.nlm.nih.gov/probe/", "NCBI Probe");
    }

    @Override
    protected SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) {
        // Only the first Name and Description items are read; a missing item gives null.
        return createSearchResult(sum, sum.getValue("Name"), sum.getValue("Description"));
    }
}
