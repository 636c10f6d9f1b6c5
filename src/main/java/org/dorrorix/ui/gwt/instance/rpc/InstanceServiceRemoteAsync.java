/*
 * Async counterpart of InstanceServiceRemote for GWT client code; names and argument order match
 * it, with each result type moved into the AsyncCallback's type parameter.
 */
package org.dorrorix.ui.gwt.instance.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Map;

import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;

public interface InstanceServiceRemoteAsync {

	void getToolTips(String sessionId, EIInstance instance, AsyncCallback<Map<EIURI, String>> callback);
	    
    void setReferencingResources(String sessionId, EIInstance instance, AsyncCallback<EIInstance> callback);

    void getEIInstance(String sessionId, EIURI instanceURI, AsyncCallback<EIInstance> callback);
}
