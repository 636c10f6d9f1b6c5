/*
 * Builds first, previous, next and last arrows plus a block of at most five numbered page links
 * from a zero-based start index, a page size and a total count. Pages are numbered from zero
 * internally and shown one-based. Each enabled control gets a handler that rebuilds the context's
 * current request, sets a new start index on it and starts a search. update clears all three
 * panels on every call and draws nothing when the results fit on one page; the page size must be
 * positive, since every page calculation divides by it.
 */
package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;

import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;

public class PaginationWidget extends FlowPanel {
    
	private static final int PAGES_IN_BLOCK = 5;

	//TODO: Move to Resources
	private final Image firstPageWidget = new Image("images/pagination-first.png");
	/**
	 * The disabled images and the enabled first-page image are built once and re-added on each
	 * update; the enabled first-page image always targets index 0, so its handler is attached once
	 * in the constructor.
	 */
	private final Image firstPageWidgetDisabled = new Image("images/pagination-first-disabled.png");
	private final Image lastPageWidgetDisabled = new Image("images/pagination-last-disabled.png");
	private final Image nextPageWidgetDisabled = new Image("images/pagination-rightarrow-disabled.png");
	private final Image prevPageWidgetDisabled = new Image("images/pagination-leftarrow-disabled.png");	

	/**
	 * Recreated on each update, because the start index each one targets depends on the current
	 * page.
	 */
	private Image prevPageWidget;
	private Image nextPageWidget;
	private Image lastPageWidget;

	private final SearchApplicationContext context;
	
	/**
	 * Added in this order, so the arrows sit on either side of the numbered links.
	 */
	private FlowPanel prevPanel = new FlowPanel();
	private FlowPanel pagePanel = new FlowPanel();
	private FlowPanel nextPanel = new FlowPanel();

	public PaginationWidget() {
        this(SearchApplicationContext.getInstance());
	}

    public PaginationWidget(SearchApplicationContext context) {
        this.context = context;
        prevPanel.setStyleName("pageLinkPanel");
        pagePanel.setStyleName("pageLinkPanel");
        nextPanel.setStyleName("pageLinkPanel");
		add(prevPanel);
		add(pagePanel);
		add(nextPanel);
		firstPageWidget.addClickHandler(getClickHandlerForStartIndex(0));
	}

	public void update(int currentStartIndex, final int pageSize, int totalResultCount) {
		
		prevPanel.clear();
		nextPanel.clear();
		pagePanel.clear();
		
        // Example: total 20 with page size 20 is a single page, so the panels stay empty.
        if(totalResultCount > pageSize) {
            //We have more than one page
        	int lastPageStartIndex = getLastPageStartIndex(pageSize, totalResultCount);
    		if(currentStartIndex == 0) {
    		    prevPanel.add( firstPageWidgetDisabled );
    		    prevPanel.add( prevPageWidgetDisabled );
    		} else {
    		    prevPanel.add( firstPageWidget );
    		    prevPageWidget = new Image("images/pagination-leftarrow.png");
    	        // Example: start 30 with page size 10 links the left arrow to index 20.
    	        prevPageWidget.addClickHandler( getClickHandlerForStartIndex(currentStartIndex-pageSize) );
    	        prevPanel.add( prevPageWidget );
    		}
    		
    		// Next and last are disabled only when the current page number equals the last page
    		// number.
    		if( getCurrentPageNumber(currentStartIndex, pageSize) == getLastPageNumber(pageSize, totalResultCount) ) {
    		    nextPanel.add( nextPageWidgetDisabled );
    		    nextPanel.add( lastPageWidgetDisabled );
    		} else {
    		    nextPageWidget = new Image("images/pagination-rightarrow.png");
    		    nextPageWidget.addClickHandler(getClickHandlerForStartIndex(currentStartIndex+pageSize));
    	        nextPanel.add( nextPageWidget );
                lastPageWidget = new Image("images/pagination-last.png");
                lastPageWidget.addClickHandler(getClickHandlerForStartIndex(lastPageStartIndex));
                nextPanel.add( lastPageWidget );
    		}
    		    
    		updatePageLinks(currentStartIndex, pageSize, totalResultCount);
        }

	}
	
    private ClickHandler getClickHandlerForStartIndex(final int startIndex) {
        return new ClickHandler() {
            public void onClick(ClickEvent event) {
                SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
                request.setStartIndex(startIndex);
                context.search(request);
            }
        };
    }
	
	private int getCurrentPageNumber(int currentStartIndex, int pageSize) {
		// Integer division: start 25 with page size 10 is page 2.
		return currentStartIndex/pageSize;
	}
	
	/**
	 * Example: total 25, size 10 gives lastFullPageNumber 1 and overflow 25 - 20 = 5, so the
	 * result is page 2; total 20 gives overflow 0 and page 1.
	 */
	private int getLastPageNumber(int pageSize, int totalResultCount) {
		//Last full page number
	    int lastFullPageNumber = totalResultCount/pageSize - 1;
        int overflow = totalResultCount - (lastFullPageNumber + 1)*pageSize;
	    if(overflow > 0) {
	        //The last page holds fewer results
	        return lastFullPageNumber+1;
	    }
	    else {
	        return lastFullPageNumber;
	    }
	}
	private int getLastPageStartIndex(int pageSize, int totalResultCount) {
	    // Example: last page 2 with size 10 starts at index 20.
	    return getLastPageNumber(pageSize, totalResultCount) * pageSize;
	}
	
	private void insertWidgetForPage(int currentPageNumber, int pageNumber, int startIndexForPage) {
	    // The current page is plain text; other pages are anchors whose "javascript:;" href does
	    // nothing, leaving navigation to the click handler. Labels add one to the zero-based page
	    // number.
	    if(pageNumber == currentPageNumber) {
	        //This page is current -- unlink it
            Label currentPageLabel = new Label(String.valueOf(pageNumber+1));
            currentPageLabel.setStyleName("pageLinkLabel");
            pagePanel.add(currentPageLabel);
	    }
	    else {
	    	Anchor pageLink = new Anchor(String.valueOf(pageNumber+1), false, "javascript:;");
	    	pageLink.setStyleName("pageLink");
	        pageLink.addClickHandler( getClickHandlerForStartIndex(startIndexForPage) );
            pagePanel.add( pageLink );
	    }
	}
	
	/**
	 * Picks a window of up to five pages. Current below 4: pages 0 to min(4, last). Current 18,
	 * last 20: 18 > 16, so pages 16 to 20. Current 10, last 20: pages 8 to 12, centred. Since the
	 * first branch covers every current page below 4, firstPageInBlock never goes negative in the
	 * later branches.
	 */
	private void updatePageLinks(int currentStartIndex, int pageSize, int totalResultCount) {
	    int currentPageNumber = getCurrentPageNumber(currentStartIndex, pageSize);
        int lastPageNumber = getLastPageNumber(pageSize, totalResultCount);
        int firstPageInBlock, lastPageInBlock;
        //We will display pages firstPageInBlock, ... , lastPageInBlock
        //This is the contiguous block of pages to replicate in the UI
        int distanceToBlockEdge = 2;
        if(currentPageNumber < 4) {
        	//Near start of list
            firstPageInBlock = 0;
            lastPageInBlock = Math.min(4, lastPageNumber);
        }
        else {
	        if(currentPageNumber > lastPageNumber - PAGES_IN_BLOCK + 1 && currentPageNumber <= lastPageNumber) {
	        	//Too close to the end of the list to put the highlighted page in the middle
	            firstPageInBlock = lastPageNumber - PAGES_IN_BLOCK + 1;
	            lastPageInBlock = lastPageNumber;
	        	
	        }
	        else {
                firstPageInBlock = currentPageNumber - distanceToBlockEdge;
                lastPageInBlock = currentPageNumber + distanceToBlockEdge;
	        }
        }
        for(int i=firstPageInBlock; i<=lastPageInBlock; i++){
            insertWidgetForPage(currentPageNumber, i, i*pageSize);
        }
	}

}
