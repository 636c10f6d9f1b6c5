package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;

/**
 * The resource types that the settings single out, each a filter of its own: clicking one binds
 * the search to it, and the one the search is bound to is marked.
 */
class SelectedResourcesFilteredWidget extends FlowPanel {

    private final SearchApplicationContext context = SearchApplicationContext.getInstance();
    private final List<EIEntity> types;

    SelectedResourcesFilteredWidget(List<EIEntity> types) {
        this.types = types;
        setStyleName("resourceList");
        for (final EIEntity type : types) {
            Label label = new Label(type.getLabel());
            label.setStyleName("resourceClassLabel");
            label.addClickHandler(event -> {
                SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
                request.setBinding(new SearchRequest.TypeBinding(type.getURI()));
                context.search(request);
            });
            add(label);
        }
    }

    void update() {
        for (int i = 0; i < types.size(); i++) {
            getWidget(i).setStyleName("selectedResourceClass",
                    types.get(i).getURI().equals(context.getCurrentRequest().getBindingType()));
        }
    }
}
