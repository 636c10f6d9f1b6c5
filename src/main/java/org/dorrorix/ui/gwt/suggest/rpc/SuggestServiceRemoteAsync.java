/*
 * Asynchronous form of SuggestServiceRemote for GWT client code: each method takes the same
 * arguments plus a callback that later receives the suggestion list instead of returning it.
 */
package org.dorrorix.ui.gwt.suggest.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.suggest.SearchSuggestion;

public interface SuggestServiceRemoteAsync {

	void getDataSuggestions(String query, AsyncCallback<List<SearchSuggestion>> callback);

	void getModelSuggestions(String query, EIURI classUri, AsyncCallback<List<SearchSuggestion>> callback);
}
