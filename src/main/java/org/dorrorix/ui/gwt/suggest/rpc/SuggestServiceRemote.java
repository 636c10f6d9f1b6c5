package org.dorrorix.ui.gwt.suggest.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.suggest.SearchSuggestion;

/**
 * "suggest" matches SUGGEST_RELATIVE_PATH. The data and model servlets both implement this
 * interface, and each returns null from the method it does not serve.
 */
@RemoteServiceRelativePath("suggest")
public interface SuggestServiceRemote extends RemoteService {

	/**
	 * Get a list of suggested matches for the given query from the AC service
	 * @param query The partial input that we want suggestions based on
	 * @return A list of SearchSuggestion; may be empty or null
	 */
	List<SearchSuggestion> getDataSuggestions(String query);

	/**
	 * Get a list of suggested matches for the given query from the AC service
	 * @param query The partial input that we want suggestions based on
	 * @param classUri The class to restrict suggestions to, or null
	 * @return A list of SearchSuggestion, or null if there are none
	 */
	List<SearchSuggestion> getModelSuggestions(String query, EIURI classUri);
}
