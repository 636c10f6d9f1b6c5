/*
 * GWT RPC contract for sending a contact message built from a ContactBean and for getting that
 * message's content; each call carries the caller's session id.
 */
package org.dorrorix.ui.gwt.instance.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import org.dorrorix.services.repository.ContactBean;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * GWT routes these calls to the servlet mapped at the relative path contact under the module base
 * URL.
 */
@RemoteServiceRelativePath("contact")
public interface ContactServiceRemote extends RemoteService {


	boolean contactMessage(String sessionId, ContactBean contactBean) throws RepositoryProviderException;

	String getMessageContent(String sessionId, ContactBean contactBean, boolean htmlFormat) throws RepositoryProviderException;
	
}
