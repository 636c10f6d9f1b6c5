package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;

/**
 * One resource type of the type filter: its label with its count of results. Clicking the label
 * binds the current search to the type.
 */
abstract class BaseResourceClassPanel extends FlowPanel {

    protected final EIURI classURI;
    protected final Label classNameLabel;
    private final String label;

    protected BaseResourceClassPanel(EIEntity entity, boolean isTopLevel) {
        classURI = entity.getURI();
        label = entity.getLabel();
        setStyleName(isTopLevel ? "resourceClass topResourceClass" : "resourceClass");
        classNameLabel = new Label(label);
        classNameLabel.setStyleName("resourceClassLabel");
        classNameLabel.addClickHandler(event -> {
            SearchApplicationContext context = SearchApplicationContext.getInstance();
            SearchRequest request = new SearchRequest(context.getCurrentRequest().toURLParams());
            request.setBinding(new SearchRequest.TypeBinding(classURI));
            context.search(request);
        });
        add(classNameLabel);
    }

    public void setCount(int count) {
        classNameLabel.setText(label + " (" + count + ")");
    }

    /** Marks the type as the one the search is bound to. */
    public void selected() {
        classNameLabel.addStyleName("selectedResourceClass");
    }

    public EIURI getTypeUri() {
        return classURI;
    }

    /** Adds a style to the part of the panel that holds its subtypes. */
    public abstract void addPanelStyle(String style);
}
