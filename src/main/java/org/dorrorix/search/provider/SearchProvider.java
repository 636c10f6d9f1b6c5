package org.dorrorix.search.provider;

import java.io.IOException;

/**
 * A source of search results: the resources matching a request, and the counts of the matching
 * resources by class and by resource provider.
 */
public interface SearchProvider {

    /** The page of results the request asks for, with the total count of matches. */
    SearchResultSet query(SearchRequest request) throws IOException;

    /**
     * The matches counted for the request's bound class, its subclasses and the classes on its
     * path up from the top-level category; null where the provider does not count.
     */
    ClassCountResult getResourceCount(SearchRequest request) throws IOException;

    /**
     * The matches counted for each resource provider; null where the provider does not count.
     */
    ClassCountResult getProviderTypeCount(SearchRequest request) throws IOException;
}
