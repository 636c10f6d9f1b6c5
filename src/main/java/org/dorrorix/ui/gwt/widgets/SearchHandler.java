package org.dorrorix.ui.gwt.widgets;

/**
 * Runs the search a search box asks for: its text, and the URI of the suggestion picked (null
 * when the text was typed).
 */
public interface SearchHandler {

    void performSearch(String query, String uri, boolean isSuggestSelect);
}
