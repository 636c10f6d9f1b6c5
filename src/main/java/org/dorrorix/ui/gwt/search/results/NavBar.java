/*
 * Shows the results navigation bar: the "first - last of total results" count, the page size and
 * sort order selectors, the pagination links and one clickable breadcrumb per active filter. Each
 * new result set is passed to update, which redraws all of these from the request stored in that
 * result set. Every control reacts to a click or change the same way: it builds a new request from
 * the context's current request via toURLParams, changes one setting and passes it to
 * context.search. The shared SearchApplicationContext supplies the current request, the optional
 * type hierarchy request and the institution label map.
 */
package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiTemplate;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchRequest.SearchSortOrder;
import org.dorrorix.search.provider.SearchRequest.Term;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.rpc.ClientSearchResultSet;

/**
 * 
 * Holds result pagination, sort order, current filter breadcrumbs
 * Refreshed after each search
 *
 */
public class NavBar extends Composite {

	private static Logger log = Logger.getLogger("NavBar");

	@UiTemplate("NavBar.ui.xml")
	interface Binder extends UiBinder<Widget, NavBar> {}
	private static final Binder binder = GWT.create(Binder.class);
    
	private static final String FILTER_PANEL_STYLE = "filterBox";
	private static final String DIVIDER_STYLE = "navbarTopBorder";
    
	private static final String BREADCRUMB_STYLE = "searchBreadcrumb";
	private static final String BREADCRUMB_PANEL_STYLE = "searchBreadcrumbPanel";

    /**
     * With up to this many institution URIs in the request, each gets its own breadcrumb; with
     * more, they collapse into a single "At Multiple Collections" breadcrumb.
     */
    private static final int MAX_INSTITUTION_BREADCRUMBS = 4;

    protected static final String CLEAR_ALL_FILTERS = "Clear all filters";
	
	/**
	 * Looked up when institution breadcrumbs are drawn; a URI with no entry here gets no
	 * breadcrumb of its own.
	 */
	private final Map<EIURI,String> mapInstURIToLabel;

	@UiField
	protected Element countLabel;
	@UiField
	protected FlowPanel divider;
	@UiField
	protected PaginationWidget paginationPanel;
	@UiField
	protected FlowPanel filterPanel;
	@UiField
	protected FlowPanel breadcrumbPanel;
	@UiField
	protected Anchor clearFilters;
	@UiField
	protected FlowPanel sortByPanel;
    @UiField
    protected ListBox pageSizeBox;
	@UiField
	protected ListBox sortByBox;
	
    protected final SearchApplicationContext context;
    
	/**
	 * isTop hides the divider, so only the bottom bar draws the top border line.
	 */
	public NavBar(boolean isTop) {
		// Must run before anything else, because every UI field used below is assigned by this
		// call.
		initWidget(binder.createAndBindUi(this));
		divider.setStyleName(DIVIDER_STYLE);
		if(isTop) {
		    divider.setVisible(false);
		} else {
			divider.setVisible(true);
		}
        filterPanel.setStyleName(FILTER_PANEL_STYLE);
        breadcrumbPanel.setStyleName(BREADCRUMB_PANEL_STYLE);
        // The handlers added by the configure methods read context only when they fire, not while
        // they are being attached.
        context = SearchApplicationContext.getInstance();
        configureSortBySelector();
        configurePageSizeSelector();
        configureClearAllFilters();
        mapInstURIToLabel = context.getUriToInstitutionLabelMap();
	}

	/**
	 * Adds one item per SearchSortOrder constant, with the label as display text and the field
	 * name as item value, and preselects RELEVANCE until update syncs the box to the actual
	 * request.
	 */
	private void configureSortBySelector() {
        for(SearchSortOrder sort : SearchSortOrder.values()) {
            sortByBox.addItem(sort.getLabel(), sort.getFieldName());
            if(sort == SearchSortOrder.RELEVANCE) {
                // The item just added is the last one, so its index is the count minus one.
                sortByBox.setSelectedIndex(sortByBox.getItemCount() - 1);
            }
        }
        sortByBox.addChangeHandler(new ChangeHandler() {
	          
            public void onChange(ChangeEvent event) {
                // The item value is the sort field name, which getSortOrder maps back to its enum
                // constant.
                String fieldName = sortByBox.getValue(sortByBox.getSelectedIndex());
                SearchSortOrder newOrder = SearchSortOrder.getSortOrder(fieldName);
                SearchRequest current = context.getCurrentRequest();
                // The new request is rebuilt from the current one's URL parameters, so only the
                // sort order changes; the start index and filters are carried over.
                SearchRequest newRequest = new SearchRequest(current.toURLParams());
                newRequest.setSortOrder(newOrder);
                context.search(newRequest);
            }
        });		
	}

	private void configurePageSizeSelector() {
        pageSizeBox.addItem("10 Results per Page", "10");
        pageSizeBox.addItem("20 Results per Page", "20");
        pageSizeBox.addItem("50 Results per Page", "50");
        pageSizeBox.addItem("100 Results per Page", "100");
        // Index 0 is the "10" item; update later moves the selection to the request's real page
        // size.
        pageSizeBox.setSelectedIndex(0); //TODO: Hardcode. Set to 10 but will be changed later by setCurrentPageSizeInSelector
        pageSizeBox.addChangeHandler(new ChangeHandler() {

            public void onChange(ChangeEvent event) {
                String selectedValue = pageSizeBox.getValue(pageSizeBox.getSelectedIndex());
			    SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
				try {
					// The item values are the fixed numeric strings added above; a parse failure
					// is rethrown unchecked.
					request.setMaxResults(Integer.parseInt(selectedValue));
				} catch (NumberFormatException e) {
					throw new RuntimeException(e);
				}
				// Changing the page size always returns to the first result.
				request.setStartIndex(0);
				context.search(request);
            }
        });		
	}

	private void configureClearAllFilters() {
        clearFilters.setText(CLEAR_ALL_FILTERS);
        clearFilters.setStyleName("clearAllFilters");
        clearFilters.addClickHandler(new ClickHandler() {
    			
			public void onClick(ClickEvent event) {
			    // Clearing builds a filter-free request from the current one; the type hierarchy
			    // request, when the context has one, is cleared in place instead of copied.
			    SearchRequest request = context.getCurrentRequest();
			    SearchRequest newRequest = new SearchRequest(request.toURLParams()).clearFilters();
			    
			    SearchRequest hierRequest = context.getTypeHierarchyRequest();
			    if(hierRequest != null) hierRequest.clearFilters();
			    
			    context.search(newRequest);
			}
        });	        
	}

	/**
	 * Syncs the selectors and count label, then the pagination links, then rebuilds the
	 * breadcrumbs, all from the request embedded in the result set.
	 */
	public void update(ClientSearchResultSet results) {
	    SearchResultSet resultSet = results.getResultSet();
	    SearchRequest request = resultSet.getRequest();
	    // The panel shows for either filters or a search term, but the clear link needs filters,
	    // so a term-only search shows its term breadcrumb without "Clear all filters".
	    filterPanel.setVisible(request.hasFilters() || request.hasTerm());
	    clearFilters.setVisible(request.hasFilters());
	    final int currentStartIndex = resultSet.getStartIndex();
        final int totalResultCount = resultSet.getTotalCount();
        final int pageSize = request.getMaxResults();
	    // These selections are set in code, which does not raise a browser change event, so
	    // syncing does not trigger another search.
	    setCurrentPageSizeInSelector(pageSize);
	    setCurrentSortByInSelector( request.getSortOrder() );
	    setNumberOfResultsIndicator(currentStartIndex, pageSize, totalResultCount);
	    paginationPanel.update(currentStartIndex, pageSize, totalResultCount);
	    updateBreadCrumbs(results);
	}

	/**
	 * Example: start 20, page size 10, total 25 gives max = min(30, 25) = 25 and the text "21 - 25
	 * of 25 results"; a total of zero blanks the label.
	 */
	private void setNumberOfResultsIndicator(int currentStartIndex, int pageSize, int totalResultCount) {
		if(totalResultCount == 0) {
		    countLabel.setInnerText("");		    
		}
		else {
		    int max = Math.min(currentStartIndex + pageSize, totalResultCount);
	        countLabel.setInnerText("" + (currentStartIndex + 1) + " - " + max + " of " + totalResultCount + " results");
	    }		
	}

	/**
	 * Matches item values to the sort field name ignoring case; with no match the previous
	 * selection stays. The sort panel is made visible either way.
	 */
	private void setCurrentSortByInSelector(SearchSortOrder sort) {
		//XXX We could do better than this loop, but how much effort is worth it?
    	for(int i = 0; i < sortByBox.getItemCount(); i++) {
    		String fieldName = sortByBox.getValue(i);
    		if(fieldName.equalsIgnoreCase(sort.getFieldName())){
    			sortByBox.setSelectedIndex(i);
    			break;
    		}
    	}
    	sortByPanel.setVisible(true);
    }

	/**
	 * Scans only when the selected value differs; a page size other than 10, 20, 50 or 100 leaves
	 * the current selection unchanged.
	 */
	private void setCurrentPageSizeInSelector(int pageSize) {
        String pageSizeStr = String.valueOf(pageSize);
    	if( pageSizeBox.getValue(pageSizeBox.getSelectedIndex()).equals(pageSizeStr) == false ) {
    		for(int i = 0; i < pageSizeBox.getItemCount(); i++) {
    			if( pageSizeBox.getValue(i).equals(pageSizeStr) ) {
    				pageSizeBox.setSelectedIndex(i);
    				return;
    			}
    		}
    	}
	}

	/**
	 * Empties the panel and refills it in a fixed order: institutions, provider, type, then search
	 * term.
	 */
	private void updateBreadCrumbs(ClientSearchResultSet results) {
        breadcrumbPanel.clear();
        updateInstitutionBreadcrumbs(results.getResultSet().getRequest().getProviderInstitutionList());
        updateProviderBreadcrumb(results.getResultSet()); 
        updateTypeBreadcrumb(results.getBindingEntity());
        updateSearchTermBreadcrumb(results.getResultSet().getRequest().getTerm());
	}

	/**
	 * The term is shown in double quotes; clicking it reruns the current request with no term.
	 */
	private void updateSearchTermBreadcrumb(Term term) {
		if(term != null){
	        ClickHandler handler = new ClickHandler() {

	            public void onClick(ClickEvent event) {
	                SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
	                request.setTerm(null);
	                context.search(request);
	            }
			};
			breadcrumbPanel.add(getNewBreadcrumb("\""+term.getQuery()+"\"", handler));
		}		
	}

	/**
	 * The breadcrumb is labelled from the result set's binding entity; clicking clears the binding
	 * on the new request and, in place, on the type hierarchy request when one exists.
	 */
	private void updateTypeBreadcrumb(EIEntity entity) {
        if(entity != null) {
            ClickHandler handler = new ClickHandler() {
                
                public void onClick(ClickEvent event) {
                	SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
                    request.setBinding(null);
                    
                    SearchRequest hierarchyRequst = context.getTypeHierarchyRequest();
                    if(hierarchyRequst != null) {
                    	hierarchyRequst.setBinding(null);
                    }
                    
                	context.search(request);
                }
            };
            breadcrumbPanel.add(getNewBreadcrumb(entity.getLabel(), handler));
        }		
	}

	private void updateProviderBreadcrumb(SearchResultSet results) {
		// The provider label comes from the first result, so a provider filter that returned no
		// results draws no breadcrumb.
		if(results.getRequest().hasProviderURI() && results.getResults() != null && results.getResults().isEmpty() == false) {
			//XXX we should put this into the search result set.
			String providerLabel = results.getResults().get(0).getProvider().getLabel();
				ClickHandler handler = new ClickHandler() {
					
					public void onClick(ClickEvent event) {
					    SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
						request.setProviderURI(null);
						context.search(request);
					}
				};
				breadcrumbPanel.add(getNewBreadcrumb("In " + providerLabel, handler));
		}		
	}

	/**
	 * Example with three labelled URIs A, B, C: "At A", " Or ", "At B", " Or ", "At C", each
	 * removing only its own URI. Five URIs give one "At Multiple Collections" breadcrumb that
	 * clears the whole list. An unlabelled URI still gets its " Or " divider.
	 */
	private void updateInstitutionBreadcrumbs(List<EIURI> instUriList) {
        if(instUriList != null && instUriList.size() > 0) {
            //We want to show a collection name for each URI
            if(instUriList.size() <= MAX_INSTITUTION_BREADCRUMBS) {
                for(int i=0; i<instUriList.size(); i++){
                    // Declared final so the click handler below can capture the URI it removes.
                    final EIURI instUri = instUriList.get(i);
                    if(i>0){
                    	Label orLabel = new Label(" Or ");
                    	orLabel.setStyleName("orDivider");
                        breadcrumbPanel.add(orLabel);
                    }
                    String instLabel = mapInstURIToLabel.get(instUri);
                    if( instLabel != null ) {
	                    ClickHandler handler = new ClickHandler() {
	                        public void onClick(ClickEvent event) {
	                            //Remove if present
	                            SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
	                            request.removeProviderInstitutionURI(instUri);
	                            context.search(request);
	                        }
	                    };
	                    breadcrumbPanel.add(getNewBreadcrumb("At " + instLabel, handler));
                    }
	            }
            }
            else {
                ClickHandler handler = new ClickHandler() {
                    public void onClick(ClickEvent event) {
                        SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
                        request.setProviderInstitutionList(null);
                        context.search(request);
                    }                                            
                };
                breadcrumbPanel.add(getNewBreadcrumb("At Multiple Collections", handler ));
            }
        }		
	}

	/**
	 * The handler is attached to the inner Label, so only a click on the text triggers it.
	 */
	private FlowPanel getNewBreadcrumb(String name, ClickHandler handler) {
		FlowPanel breadcrumb = new FlowPanel();
		breadcrumb.setStyleName(BREADCRUMB_STYLE);
		Label label = new Label(name);
		label.addClickHandler(handler);
		breadcrumb.add(label);
		return breadcrumb;
	}
		
}
