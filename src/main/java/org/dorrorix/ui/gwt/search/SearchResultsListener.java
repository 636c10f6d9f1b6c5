/*
 * Receives each result set the search context accepts as current.
 */
package org.dorrorix.ui.gwt.search;

import org.dorrorix.ui.gwt.search.rpc.ClientSearchResultSet;

public interface SearchResultsListener {

	public void onResults(ClientSearchResultSet resultSet);
}
