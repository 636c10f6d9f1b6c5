/*
 * Builds the resource-type filter tree. update sends a single batch with one or two count
 * requests: the current search without its type binding, plus the current search itself when it is
 * bound. The tree is rebuilt when the answers return. Top-level panels come from the first answer
 * and are registered with the shared context. The second answer, when present, is handed to the
 * matching top-level panel to open the branch.
 */
package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.ClientSearchProxy;
import org.dorrorix.ui.gwt.search.RootAsyncCallback;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.SessionContext;

/**
 * The resource types of the current search as a tree with their counts: the top-level types, and,
 * when the search is bound to a type, the branch down to it, which is marked.
 */
class ResourceTypesFilterWidget extends FlowPanel {

    /**
     * Shared search context, which supplies the current request and keeps the primary tree nodes.
     */
    private final SearchApplicationContext context = SearchApplicationContext.getInstance();
    /**
     * Holds only the type panels, so clearing it leaves the header in place.
     */
    private final FlowPanel tree = new FlowPanel();

    ResourceTypesFilterWidget() {
        setStyleName("resourceList");
        Label header = new Label("Resource Types");
        header.setStyleName("filterTitle");
        add(header);
        add(tree);
    }

    /** Asks for the counts of the top-level types (without the binding) and of the bound type. */
    void update() {
        final SearchRequest request = context.getCurrentRequest();
        // Copied through its URL params, so clearing the binding leaves the live current request
        // untouched.
        SearchRequest unbound = new SearchRequest(request.toURLParams());
        unbound.setBinding(null);
        List<SearchRequest> requests = new ArrayList<SearchRequest>();
        requests.add(unbound);
        // The second request is added only when the search is bound, so a reply list longer than
        // one always means the bound case.
        if (request.getBindingType() != null) {
            requests.add(request);
        }
        ClientSearchProxy.getInstance().getResourceCounts(SessionContext.getSessionId(), requests,
                new RootAsyncCallback<List<ClassCountResult>>() {
                    public void onSuccess(List<ClassCountResult> counts) {
                        // Cleared in the callback rather than before the request, so the old tree
                        // stays visible until the new counts arrive.
                        tree.clear();
                        // the outside data sets' providers count no types
                        if (counts.get(0) == null) {
                            return;
                        }
                        Map<EIURI, TreeResourceClassPanel> panels = new HashMap<EIURI, TreeResourceClassPanel>();
                        for (CountResult type : counts.get(0).getSubClassCounts()) {
                            context.addPrimaryTreeNode(type);
                            TreeResourceClassPanel panel = new TreeResourceClassPanel(type.getEntity(), true);
                            panel.setCount(type.getCount());
                            // The open/close image is shown only for types that have subtypes.
                            panel.setOpenClosedImageVisible(type.hasSubEntity());
                            panels.put(type.getEntity().getURI(), panel);
                            tree.add(panel);
                        }
                        if (counts.size() > 1) {
                            ClassCountResult bound = counts.get(1);
                            CountResult primary = bound.getPrimaryClassCount();
                            // If the bound answer names no primary class, the binding type itself
                            // is looked up among the top-level panels and marked selected.
                            // Otherwise the primary class's panel receives the branch.
                            TreeResourceClassPanel panel = panels.get(
                                    primary == null ? request.getBindingType() : primary.getEntity().getURI());
                            // When no top-level panel matches, the bound branch is not drawn at
                            // all.
                            if (panel != null) {
                                panel.update(bound);
                                if (primary == null) {
                                    panel.selected();
                                }
                            }
                        }
                    }
                });
    }
}
