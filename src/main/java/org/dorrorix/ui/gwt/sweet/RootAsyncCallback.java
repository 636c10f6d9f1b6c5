package org.dorrorix.ui.gwt.sweet;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import org.dorrorix.common.util.exception.ExternalServiceException;

/**
 * A callback of the data tool's calls that tells the user of a failure; subclasses write onSuccess
 * only.
 */
public abstract class RootAsyncCallback<T> implements AsyncCallback<T> {

    public void onFailure(Throwable caught) {
        Window.alert("The call failed" + (caught instanceof ExternalServiceException
                ? " (" + ((ExternalServiceException) caught).getExceptionType() + ")" : "") + ": " + caught.getMessage());
    }
}
