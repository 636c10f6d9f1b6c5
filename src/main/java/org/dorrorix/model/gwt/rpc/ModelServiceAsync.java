/*
 * Gives each ModelService method a void twin that takes an AsyncCallback of the same result type
 * as its last argument; GWT pairs the two by name and parameters, so a changed signature must
 * change in both.
 */
package org.dorrorix.model.gwt.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;

/**
 * Async twin of ModelService.
 */
public interface ModelServiceAsync {

	void getClasses(AsyncCallback<List<EIClass>> callback);

	void getClassesInGroup(String classGroupUri, AsyncCallback<List<EIClass>> callback);

	void getEIClass(EIURI classUri, AsyncCallback<EIClass> callback);

	void getSubClasses(EIURI classUri, AsyncCallback<List<EIClass>> callback);

	void getPath(EIURI classUri, AsyncCallback<List<EIClass>> callback);

	void getProperties(EIURI classUri, AsyncCallback<List<EIProperty>> callback);
}
