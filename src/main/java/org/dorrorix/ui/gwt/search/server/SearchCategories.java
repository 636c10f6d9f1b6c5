/*
 * Supplies the fixed set of eight ontology type URIs that the search uses as its categories,
 * through one static method.
 */
package org.dorrorix.ui.gwt.search.server;

import java.util.Arrays;
import java.util.List;

public class SearchCategories {
    /**
     * Returns the fixed list of type URIs used as search categories.
     * 
     * @return List of category type URIs
     */
    public static List<String> searchCategories() {
        // Arrays.asList wraps a new array on each call, so the returned list is fixed-size.
        // Calling add or remove on it throws UnsupportedOperationException. Setting an element is
        // allowed but affects only that caller's copy.
        List<String> searchCategories = Arrays.asList(
                                                new String [] {"http://purl.obolibrary.org/obo/ERO_0000002",
                                                               "http://purl.obolibrary.org/obo/ERO_0000005",
                                                               "http://purl.obolibrary.org/obo/ERO_0000006",
                                                               "http://purl.obolibrary.org/obo/OBI_0100026",
                                                               "http://purl.obolibrary.org/obo/OBI_0000272",
                                                               "http://purl.obolibrary.org/obo/ERO_0000015",
                                                               "http://purl.obolibrary.org/obo/ERO_0000004",
                                                               "http://purl.obolibrary.org/obo/ERO_0000071"}
                                                );
        return searchCategories;
    }
}
