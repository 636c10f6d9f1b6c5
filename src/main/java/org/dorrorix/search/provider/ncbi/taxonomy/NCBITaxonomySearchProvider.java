/*
 * Turns NCBI taxonomy summaries into organism search results. The constructor passes a taxonomy
 * provider to the NCBI base class and resolves the organism entity from the ontology model, and a
 * browser location entity. shouldAddResults decides from the request type whether results are
 * added. createSearchResultForDocSummary maps each summary onto a result. Both count methods
 * return null.
 */
package org.dorrorix.search.provider.ncbi.taxonomy;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBISearchProvider;
import org.dorrorix.services.InstitutionRegistry;

/**
 * This search provider provides an interface to a query-able online directory
 * of organism names.
 */
public final class NCBITaxonomySearchProvider extends NCBISearchProvider {

    private static final Log logger = LogFactory.getLog(NCBITaxonomyProvider.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    public static final String ORGANISM_URI = ERO.organismOrVirus.getURI();

    private final EIEntity orgEntity;
    private final EIEntity locationEntity;

    public NCBITaxonomySearchProvider(EIOntModel eiModelProvider, InstitutionRegistry registry) {
        super(new NCBITaxonomyProvider(), eiModelProvider);
        // Resolved once at construction; getClass is dereferenced directly, so the model must know
        // the organism URI.
        orgEntity = eiModelProvider.getClass(EIURI.create(ORGANISM_URI)).getEntity();
        // One location entity is shared by every result and points at the taxonomy browser URL.
        locationEntity = EIEntity.create(EIURI.create(NCBITaxonomyProvider.BROWSER_URL), "NCBI Taxonomy");
    }

    @Override
    public EIEntity getType() {
        return orgEntity;
    }

    @Override
    public boolean shouldAddResults(SearchRequest request) throws IOException {
        EIURI type = this.getType(request);
        // Requests without a type get no results from this provider.
        if (type == null) return false;
        return isType(type, orgEntity.getURI());
    }

    @Override
    protected SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) throws IOException {
        NCBITaxonomyProvider.TaxonomySummary taxonomySum = new NCBITaxonomyProvider.TaxonomySummary(sum);
        // The summary URL serves as both the result's identity and its link.
        SearchResult searchResult = new SearchResult(EIEntity.create(taxonomySum.url, taxonomySum.label), orgEntity, null, locationEntity);
        searchResult.setURL(taxonomySum.url);
        // The scientific name is used as the highlight text.
        searchResult.setHighlight(taxonomySum.sciName.value);
        return searchResult;
    }

    public ClassCountResult getResourceCount(SearchRequest request) {
        // Counts are not computed here; callers receive null.
        return null;
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) {
        return null;
    }

}
