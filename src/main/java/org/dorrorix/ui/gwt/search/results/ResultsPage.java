/*
 * Registers itself as both a results listener and a context listener of the shared search context
 * when it is constructed. setPageParams only asks the context to derive the search from the page
 * parameters; the page is then driven through the callbacks. onContextChange shows a placeholder,
 * onFailure shows the error, and onResults refreshes both navigation bars and the filter panel,
 * then rebuilds one row per result.
 */
package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;

import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.ui.gwt.ApplicationPage;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.SearchContextChangeListener;
import org.dorrorix.ui.gwt.search.SearchResultsListener;
import org.dorrorix.ui.gwt.search.common.SearchBarWidget;
import org.dorrorix.ui.gwt.search.rpc.ClientSearchResultSet;

/**
 * The results page: the list of the current results (each label linking to its instance page, or
 * to its own URL when it has one, its type, institution and highlight) between two navigation bars,
 * beside the filters. On a node, whose header has no search bar, the page starts with one.
 */
class ResultsPage extends Composite implements ApplicationPage, SearchResultsListener, SearchContextChangeListener {

    /**
     * Shared singleton context that this page listens to and reads the institution flag from.
     */
    private final SearchApplicationContext context = SearchApplicationContext.getInstance();
    private final ResourceFilterPanel filterPanel = new ResourceFilterPanel();
    /**
     * Two bars over the same result set, updated together in onResults.
     */
    private final NavBar topNavBar = new NavBar(true);
    private final NavBar bottomNavBar = new NavBar(false);
    private final FlowPanel resultList = new FlowPanel();

    ResultsPage() {
        FlowPanel page = new FlowPanel();
        page.setStyleName("resultsPage");
        // The extra search bar is added only when the context reports an institution.
        if (context.isInstitution()) {
            page.add(new SearchBarWidget());
        }
        filterPanel.addStyleName("filterColumn");
        page.add(filterPanel);
        FlowPanel results = new FlowPanel();
        results.setStyleName("resultsColumn");
        resultList.setStyleName("resultList");
        results.add(topNavBar);
        results.add(resultList);
        results.add(bottomNavBar);
        page.add(results);
        initWidget(page);
        // Registered once per page instance; results reach the page only through these callbacks,
        // not through setPageParams.
        context.addSearchResultListener(this);
        context.addSearchContextListener(this);
    }

    public void setPageParams(String pageParams) {
        context.setContextFromCurrentPageParams();
    }

    public void onContextChange() {
        // Any previous rows are replaced by a placeholder until results or an error arrive.
        resultList.clear();
        resultList.add(new Label("Searching..."));
    }

    public void onFailure(SearchRequest request, String errorMsg) {
        resultList.clear();
        // Only the list shows the error; the navigation bars and filters keep their previous
        // state.
        resultList.add(new Label(errorMsg));
    }

    public void onResults(ClientSearchResultSet results) {
        // The bars and filters are refreshed even when the result set is empty.
        topNavBar.update(results);
        bottomNavBar.update(results);
        filterPanel.update();
        resultList.clear();
        // For an empty set only this message is shown, because the loop below adds nothing.
        if (results.getResultSet().getResults().isEmpty()) {
            resultList.add(new Label("No resources found."));
        }
        for (SearchResult result : results.getResultSet().getResults()) {
            FlowPanel row = new FlowPanel();
            row.setStyleName("result");
            // a result of an outside data set links to its own page
            row.add(result.getURL() != null ? new Anchor(result.getEntity().getLabel(), result.getURL())
                    : new Hyperlink(result.getEntity().getLabel(),
                            SearchApplicationContext.PageMode.instance.getToken() + result.getEntity().getURI()));
            // A missing type or institution becomes an empty string: type "Cell" at institution
            // "X" gives "Cell at X", an institution alone gives " at X", and neither gives an
            // empty label.
            String type = result.getType() == null ? "" : result.getType().getLabel();
            String institution = result.getInstitution() == null ? "" : " at " + result.getInstitution().getLabel();
            Label details = new Label(type + institution);
            details.setStyleName("resultDetails");
            row.add(details);
            // The highlight is inserted as HTML and only when the result has one.
            if (result.getHighlight() != null) {
                HTML highlight = new HTML(result.getHighlight());
                highlight.setStyleName("resultHighlight");
                row.add(highlight);
            }
            resultList.add(row);
        }
    }
}
