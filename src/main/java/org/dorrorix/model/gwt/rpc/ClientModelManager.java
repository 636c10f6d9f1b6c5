/*
 * Hands each ontology request of the GWT pages to one shared asynchronous proxy of the model
 * service and passes the caller's callback through unchanged, so every answer arrives later in
 * that callback and never as a return value.
 */
package org.dorrorix.model.gwt.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;

/**
 * The GWT pages' one door to the model service.
 */
public class ClientModelManager {

	public static final ClientModelManager INSTANCE = new ClientModelManager();

	/**
	 * GWT.create builds the client proxy for ModelService, whose requests go to the "model" path
	 * set on that interface.
	 */
	private final ModelServiceAsync modelService = GWT.create(ModelService.class);

	/**
	 * Private, so pages share INSTANCE and its one proxy.
	 */
	private ClientModelManager() {
	}

	public void getClasses(AsyncCallback<List<EIClass>> callback) {
		modelService.getClasses(callback);
	}

	public void getClassesInGroup(String classGroupUri, AsyncCallback<List<EIClass>> callback) {
		modelService.getClassesInGroup(classGroupUri, callback);
	}

	public void getEIClass(EIURI classUri, AsyncCallback<EIClass> callback) {
		modelService.getEIClass(classUri, callback);
	}

	public void getSubClasses(EIURI classUri, AsyncCallback<List<EIClass>> callback) {
		modelService.getSubClasses(classUri, callback);
	}

	public void getPath(EIURI classUri, AsyncCallback<List<EIClass>> callback) {
		modelService.getPath(classUri, callback);
	}

	public void getProperties(EIURI classUri, AsyncCallback<List<EIProperty>> callback) {
		modelService.getProperties(classUri, callback);
	}
}
