package org.dorrorix.ui.gwt.search;

import org.dorrorix.search.provider.SearchRequest;

/**
 * Notified when the current search request changes or when it fails.
 */
public interface SearchContextChangeListener {

   public void onContextChange();

   /**
    * This error might happen if a session is invalid or if there is a critical server error
    * @param request
    * @param errorMsg
    */
   public void onFailure(SearchRequest request, String errorMsg);

}
