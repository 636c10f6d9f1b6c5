package org.dorrorix.model.gwt.rpc;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Callback of a model service call that tells the user when the call fails; subclasses write
 * onSuccess only.
 */
public abstract class ModelRootAsyncCallback<T> implements AsyncCallback<T> {

	public void onFailure(Throwable caught) {
		Window.alert("The ontology could not be read: " + caught.getMessage());
	}
}
