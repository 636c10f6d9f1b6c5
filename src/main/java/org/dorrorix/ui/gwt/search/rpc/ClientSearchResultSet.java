package org.dorrorix.ui.gwt.search.rpc;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;
import org.dorrorix.search.provider.SearchResultSet;

/**
 * What the search service sends the page for one search: the result set, and the entity (with its
 * label) of the type the request is bound to, or null without a binding.
 */
public class ClientSearchResultSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private SearchResultSet resultSet;
    private EIEntity bindingEntity;

    protected ClientSearchResultSet() {
    }

    public ClientSearchResultSet(SearchResultSet resultSet, EIEntity bindingEntity) {
        this.resultSet = resultSet;
        this.bindingEntity = bindingEntity;
    }

    public SearchResultSet getResultSet() {
        return resultSet;
    }

    public EIEntity getBindingEntity() {
        return bindingEntity;
    }
}
