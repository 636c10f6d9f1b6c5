package org.dorrorix.ui.gwt.search.instance;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;

import org.dorrorix.ui.gwt.ApplicationPage;

/**
 * Loads the instance page of the search in its own code fragment and hands it to the caller.
 */
public final class InstancePageModule {

    /** Gets the page once it is loaded, or hears that it cannot be. */
    public interface ModuleClient {
        void onSuccess(ApplicationPage instance);

        void onUnavailable();
    }

    private InstancePageModule() {
    }

    public static void createAsync(final ModuleClient client) {
        GWT.runAsync(InstancePageModule.class, new RunAsyncCallback() {
            public void onFailure(Throwable reason) {
                client.onUnavailable();
            }

            public void onSuccess() {
                client.onSuccess(new InstancePage());
            }
        });
    }
}
