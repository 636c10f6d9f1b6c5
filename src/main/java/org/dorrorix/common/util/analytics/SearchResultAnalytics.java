package org.dorrorix.common.util.analytics;

/**
 * What the search page records about the current search for the analytics service: the keyword,
 * the total and page shown, and whether the term was picked from the suggestions.
 */
public class SearchResultAnalytics {

    private String searchKeyWord;
    private String resultsTotal;
    private String pageNumber;
    private String autosuggest;

    public String getSearchKeyWord() {
        return searchKeyWord;
    }

    public void setSearchKeyWord(String searchKeyWord) {
        this.searchKeyWord = searchKeyWord;
    }

    public String getResultsTotal() {
        return resultsTotal;
    }

    public void setResultsTotal(String resultsTotal) {
        this.resultsTotal = resultsTotal;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getAutosuggest() {
        return autosuggest;
    }

    public void setAutosuggest(String autosuggest) {
        this.autosuggest = autosuggest;
    }
}
