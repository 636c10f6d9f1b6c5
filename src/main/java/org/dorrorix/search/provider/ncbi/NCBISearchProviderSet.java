/*
 * Merges results from a fixed set of five NCBI search providers behind a single SearchProvider.
 * The constructor builds every provider with the same ontology model and institution registry. A
 * query is sent to each provider that accepts the request, and their result lists and totals are
 * appended into one set. Counting does not consult the providers.
 */
package org.dorrorix.search.provider.ncbi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchCountRequest;
import org.dorrorix.search.provider.SearchCounts;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.search.provider.ncbi.gene.NCBIGeneSearchProvider;
import org.dorrorix.search.provider.ncbi.mesh.NCBIMeSHSearchProvider;
import org.dorrorix.search.provider.ncbi.probe.NCBIProbeSearchProvider;
import org.dorrorix.search.provider.ncbi.pubmed.NCBIPubMedSearchProvider;
import org.dorrorix.search.provider.ncbi.taxonomy.NCBITaxonomySearchProvider;
import org.dorrorix.services.InstitutionRegistry;

public class NCBISearchProviderSet implements SearchProvider {
    private static final Log logger = LogFactory.getLog(NCBISearchProvider.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    /**
     * Providers are queried in this list order, so merged results run probe, PubMed, taxonomy,
     * gene, then MeSH.
     */
    private final List<NCBISearchProvider> providers = new ArrayList<NCBISearchProvider>();

    /**
     * The null checks take effect only when assertions are enabled.
     */
    public NCBISearchProviderSet(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        assert dorrorixOntModel != null;
        assert registry != null;

        // default providers
        providers.add(new NCBIProbeSearchProvider(dorrorixOntModel, registry));
        providers.add(new NCBIPubMedSearchProvider(dorrorixOntModel, registry));
        providers.add(new NCBITaxonomySearchProvider(dorrorixOntModel, registry));
        providers.add(new NCBIGeneSearchProvider(dorrorixOntModel, registry));
        providers.add(new NCBIMeSHSearchProvider(dorrorixOntModel, registry));
    }

    public void init() throws IOException {
    }

    /**
     * An IOException from any provider ends the whole query, and results gathered from earlier
     * providers are lost.
     */
    public SearchResultSet query(SearchRequest request) throws IOException {
        assert request != null;

        SearchResultSet results = new SearchResultSet(request);

        for (NCBISearchProvider provider : providers) {
            // Providers that reject the request add neither results nor count.
            if (provider.shouldAddResults(request)) {
                SearchResultSet providerResults = provider.query(request);
                results.getResults().addAll(providerResults.getResults());
                // The total is the sum of each provider's reported total, not the merged list
                // size; for example, totals of 12 and 30 give 42.
                results.setTotalCount(results.getTotalCount() + providerResults.getTotalCount());
            }
        }

        return results;
    }

    public SearchCounts count(SearchCountRequest request) throws IOException {
        // The SearchCounts is built only from the wrapped request, without asking any provider.
        return new SearchCounts(request.getRequest());
    }

    /**
     * Callers get null here and from getProviderTypeCount.
     */
    public ClassCountResult getResourceCount(SearchRequest request) {
        return null;
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) {
        return null;
    }

}
