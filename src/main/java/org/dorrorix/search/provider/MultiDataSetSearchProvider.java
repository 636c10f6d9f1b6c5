/*
 * Routes each search request, by its data set, to the provider registered for that data set in a
 * map copied at construction. Without a registered provider, query answers with a new
 * SearchResultSet built from the request alone, and both count methods return null.
 */
package org.dorrorix.search.provider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends each request to the provider of its data set. A data set without a provider gives no
 * results and no counts.
 */
public class MultiDataSetSearchProvider implements SearchProvider {

    private final Map<SearchRequest.DataSet, SearchProvider> providers;

    public MultiDataSetSearchProvider(Map<SearchRequest.DataSet, SearchProvider> providers) {
        // The copy means later changes to the caller's map do not change where requests go.
        this.providers = new HashMap<SearchRequest.DataSet, SearchProvider>(providers);
    }

    public SearchResultSet query(SearchRequest request) throws IOException {
        SearchProvider provider = providers.get(request.getDataSet());
        // For example, a GENES request with no GENES entry gets a fresh result set instead of a
        // NullPointerException.
        return provider == null ? new SearchResultSet(request) : provider.query(request);
    }

    public ClassCountResult getResourceCount(SearchRequest request) throws IOException {
        SearchProvider provider = providers.get(request.getDataSet());
        // Null is the same answer the interface gives for a provider that does not count.
        return provider == null ? null : provider.getResourceCount(request);
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) throws IOException {
        SearchProvider provider = providers.get(request.getDataSet());
        return provider == null ? null : provider.getProviderTypeCount(request);
    }
}
