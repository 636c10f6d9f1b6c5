package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;

import org.dorrorix.ui.gwt.ApplicationPage;

/**
 * Loads the results page of the search in its own code fragment and hands it to the caller.
 */
public final class ResultsPageModule {

    /** Gets the page once it is loaded, or hears that it cannot be. */
    public interface ModuleClient {
        void onSuccess(ApplicationPage instance);

        void onUnavailable();
    }

    private ResultsPageModule() {
    }

    public static void createAsync(final ModuleClient client) {
        GWT.runAsync(ResultsPageModule.class, new RunAsyncCallback() {
            public void onFailure(Throwable reason) {
                client.onUnavailable();
            }

            public void onSuccess() {
                client.onSuccess(new ResultsPage());
            }
        });
    }
}
