package org.dorrorix.search.provider;

import java.io.Serializable;

/**
 * A request for the counts of a search rather than its results.
 */
public class SearchCountRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private SearchRequest request;

    protected SearchCountRequest() {
    }

    public SearchCountRequest(SearchRequest request) {
        this.request = request;
    }

    public SearchRequest getRequest() {
        return request;
    }
}
