package org.dorrorix.ui.gwt.suggest;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle;

/**
 * A suggestion sent over GWT RPC to a suggest box: the HTML shown in the list, the text put in
 * the box when chosen, and the URI of the suggested entity. Its fields are plain strings, so GWT RPC
 * sends it under any serialization policy.
 */
public class SearchSuggestion implements SuggestOracle.Suggestion, IsSerializable {

    private String displayString;
    private String replacementString;
    private String uri;

    /** For GWT serialization. */
    public SearchSuggestion() {
    }

    protected SearchSuggestion(String displayString, String replacementString, String uri) {
        this.displayString = displayString;
        this.replacementString = replacementString;
        this.uri = uri;
    }

    @Override
    public String getDisplayString() {
        return displayString;
    }

    @Override
    public String getReplacementString() {
        return replacementString;
    }

    public String getURI() {
        return uri;
    }
}
