package org.dorrorix.ui.gwt.suggest;

import com.google.gwt.core.shared.GwtIncompatible;

import org.dorrorix.suggest.EntityMatch;

/**
 * A suggested ontology class: shown as its highlighted matching label, replaced by that label.
 */
public class ModelSuggestion extends SearchSuggestion {

    /** For GWT serialization. */
    public ModelSuggestion() {
    }

    /** Built on the server only, from a match of the model suggestion provider. */
    @GwtIncompatible
    public ModelSuggestion(EntityMatch match) {
        super(match.getHighlight(), match.getMatchLabel(), match.getEntityURIString());
    }
}
