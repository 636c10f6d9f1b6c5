package org.dorrorix.suggest.client;

import com.google.gwt.user.client.ui.SuggestOracle;

/**
 * A suggestion read from the JSONP reply of the suggest servlet: the highlighted label shown in
 * the list, the label put in the box when chosen, and the URI of the suggested class.
 */
public class SearchSuggestion implements SuggestOracle.Suggestion {

	private final String displayString;
	private final String replacementString;
	private final String uri;

	public SearchSuggestion(String displayString, String replacementString, String uri) {
		this.displayString = displayString;
		this.replacementString = replacementString;
		this.uri = uri;
	}

	public String getDisplayString() {
		return displayString;
	}

	public String getReplacementString() {
		return replacementString;
	}

	public String getURI() {
		return uri;
	}
}
