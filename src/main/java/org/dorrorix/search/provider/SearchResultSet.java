package org.dorrorix.search.provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The results of one request: the list held (starting at the start index of all matches) and the
 * total count of matches. The start index is 0 until the provider sets it.
 */
public class SearchResultSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private SearchRequest request;
    private ArrayList<SearchResult> results = new ArrayList<SearchResult>();
    private int totalCount;
    private int startIndex;

    protected SearchResultSet() {
    }

    public SearchResultSet(SearchRequest request) {
        this.request = request;
    }

    public SearchRequest getRequest() {
        return request;
    }

    public List<SearchResult> getResults() {
        return results;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
}
