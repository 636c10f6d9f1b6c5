/*
 * Turns each summary of NCBI's gene database into a result of the ontology's gene class, linked at
 * the gene page for its id.
 */
package org.dorrorix.search.provider.ncbi.gene;

import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBISearchProvider;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Searches NCBI's gene database: symbol as label, description and organism as highlight.
 */
public final class NCBIGeneSearchProvider extends NCBISearchProvider {

    public NCBIGeneSearchProvider(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        // The gene page URL plus a summary's id forms both the result URI and its link: id 7157 is
        // appended to the page URL.
        super("gene", dorrorixOntModel, EIURI.create(ERO.gene.getURI()), "http://www.ncbi.nlm.nih.gov/gene/", "NCBI Gene");
    }

    @Override
    protected SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) {
        // Name gives the label; the highlight joins description and organism, so "tumor protein
        // p53" and "Homo sapiens" give "tumor protein p53 (Homo sapiens)".
        return createSearchResult(sum, sum.getValue("Name"), sum.getValue("Description") + " (" + sum.getValue("Orgname") + ")");
    }
}
