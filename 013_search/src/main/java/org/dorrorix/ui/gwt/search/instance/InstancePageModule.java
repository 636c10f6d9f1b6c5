package org.dorrorix.ui.gwt.search.instance;

import org.dorrorix.ui.gwt.ApplicationPage;

/**
 * Loads the instance page of the search. This build has no instance page yet, so it reports the
 * page unavailable.
 */
public final class InstancePageModule {

    /** Gets the page once it is loaded, or hears that it cannot be. */
    public interface ModuleClient {
        void onSuccess(ApplicationPage instance);

        void onUnavailable();
    }

    private InstancePageModule() {
    }

    public static void createAsync(ModuleClient client) {
        client.onUnavailable();
    }
}
