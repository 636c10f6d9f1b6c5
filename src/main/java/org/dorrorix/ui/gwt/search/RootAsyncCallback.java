package org.dorrorix.ui.gwt.search;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.logging.Logger;

import org.dorrorix.common.util.exception.ExternalServiceException;

/**
 * A callback of the search pages that logs a failed call and tells the user of an outside service's
 * failure once for each kind of failure.
 */
public abstract class RootAsyncCallback<T> implements AsyncCallback<T> {

    private static final Logger log = Logger.getLogger("RootAsyncCallback");

    public void onFailure(Throwable caught) {
        log.warning("Call failed: " + caught.getMessage());
        if (caught instanceof ExternalServiceException
                && SearchApplicationContext.handleAlert(((ExternalServiceException) caught).getExceptionType())) {
            Window.alert("A service of the search failed: " + caught.getMessage());
        }
    }
}
