/*
 * GWT async counterpart of ContactServiceRemote: each method mirrors one there, returns void and
 * delivers its result or thrown exception to the AsyncCallback.
 */
package org.dorrorix.ui.gwt.instance.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.dorrorix.services.repository.ContactBean;

public interface ContactServiceRemoteAsync {


	void contactMessage(String sessionId, ContactBean contactBean, AsyncCallback<Boolean> callback);
	
    void getMessageContent(String sessionId, ContactBean contactBean, boolean htmlFormat, AsyncCallback<String> callback);

}
