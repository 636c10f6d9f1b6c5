/*
 * Stacks the facet filter widgets: institutions, when the context is not an institution; selected
 * resources, when the context has a non-empty list; and resource types, always. update forwards to
 * each widget that was created.
 */
package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.user.client.ui.FlowPanel;

import java.util.List;
import java.util.logging.Logger;

import org.dorrorix.model.EIEntity;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;

public class ResourceFilterPanel extends FlowPanel {
	
    private static Logger log = Logger.getLogger("ResourceFilterPanel");
    
    /**
     * Static, so it is fetched once when the class loads and shared by every instance and
     * subclass.
     */
    protected static SearchApplicationContext context = SearchApplicationContext.getInstance();
    
    protected InstitutionsFilterWidget institutionsFilterWidget;
    protected SelectedResourcesFilteredWidget selectedResourcesFilteredWidget;
    protected ResourceTypesFilterWidget resourceTypesFilterWidget;

    
    public ResourceFilterPanel() {
        if(!context.isInstitution()) {
            //Don't make an institution facet if we've got only one avail
            institutionsFilterWidget = new InstitutionsFilterWidget();
            add(institutionsFilterWidget);
        }
        List<EIEntity> selectedContent = context.getSelectedResourceFiltered();
        if(selectedContent != null && selectedContent.size() > 0) {
            selectedResourcesFilteredWidget = new SelectedResourcesFilteredWidget(selectedContent);
            add(selectedResourcesFilteredWidget);
        }
        resourceTypesFilterWidget = new ResourceTypesFilterWidget();
        add(resourceTypesFilterWidget);
    }

    /**
     * The null checks mirror the conditions in the constructor; the resource types widget is
     * always created, so it needs no check.
     */
    public void update() {
        if(institutionsFilterWidget != null){
            institutionsFilterWidget.update();
        }
        if(selectedResourcesFilteredWidget != null) {
            selectedResourcesFilteredWidget.update();
        }
        resourceTypesFilterWidget.update();
    }
}
