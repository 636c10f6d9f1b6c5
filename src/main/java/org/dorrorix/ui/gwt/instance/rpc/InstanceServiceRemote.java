/*
 * GWT RPC contract for fetching an EIInstance by URI, filling in its referencing resources and
 * getting tooltip text keyed by URI; every call takes a session id.
 */
package org.dorrorix.ui.gwt.instance.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.Map;

import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.RepositoryProviderException;

@RemoteServiceRelativePath("instance")
public interface InstanceServiceRemote extends RemoteService {

    Map<EIURI, String> getToolTips(String sessionId, EIInstance instance)
            throws RepositoryProviderException;

    /**
     * The updated instance comes back as the return value because GWT RPC sends the caller's
     * argument as a serialized copy, so callers must use the returned object.
     */
    EIInstance setReferencingResources(String sessionId, EIInstance instance)
            throws RepositoryProviderException;

    EIInstance getEIInstance(String sessionId, EIURI instanceURI)
            throws RepositoryProviderException;
}
