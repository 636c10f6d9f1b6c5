package org.dorrorix.ui.gwt.suggest;

import com.google.gwt.core.shared.GwtIncompatible;

import org.dorrorix.suggest.EntityMatch;

/**
 * A suggested resource or class of the harvested data: shown as its highlighted matching label
 * followed by its root type's label (such as "in Laboratories"), replaced by the matching label,
 * and binding the search to the match's binding type.
 */
public class DataSuggestion extends SearchSuggestion {

    /** For GWT serialization. */
    public DataSuggestion() {
    }

    /** Built on the server only, from a match of the data suggestion provider. */
    @GwtIncompatible
    public DataSuggestion(EntityMatch match) {
        super((match.getHighlight() != null ? match.getHighlight() : match.getMatchLabel())
                + (match.getRootTypeLabel() != null ? " " + match.getRootTypeLabel() : ""),
                match.getMatchLabel(), match.getBindingTypeURIStr());
    }
}
