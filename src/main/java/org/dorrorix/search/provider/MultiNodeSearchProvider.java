package org.dorrorix.search.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sends one request to the search provider of each node and returns each node's results.
 */
public class MultiNodeSearchProvider {

    private final List<SearchProvider> nodeProviders;

    public MultiNodeSearchProvider(Collection<SearchProvider> nodeProviders) {
        this.nodeProviders = new ArrayList<SearchProvider>(nodeProviders);
    }

    /** One result set a node, in the order of the providers. */
    public Collection<SearchResultSet> query(SearchRequest request) throws IOException {
        List<SearchResultSet> results = new ArrayList<SearchResultSet>(nodeProviders.size());
        for (SearchProvider provider : nodeProviders) {
            results.add(provider.query(request));
        }
        return results;
    }
}
