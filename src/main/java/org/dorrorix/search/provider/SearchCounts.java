package org.dorrorix.search.provider;

import java.io.Serializable;

/**
 * The counts answering a {@link SearchCountRequest}, for the search they were counted for.
 */
public class SearchCounts implements Serializable {

    private static final long serialVersionUID = 1L;

    private SearchRequest request;

    protected SearchCounts() {
    }

    public SearchCounts(SearchRequest request) {
        this.request = request;
    }

    public SearchRequest getRequest() {
        return request;
    }
}
