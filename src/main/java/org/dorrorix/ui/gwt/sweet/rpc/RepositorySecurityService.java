package org.dorrorix.ui.gwt.sweet.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import org.dorrorix.datatools.User;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Login and sessions of the data tool at the node's repository (relative path "sweet" of the
 * module "sweet", served with {@link SweetService}).
 */
@RemoteServiceRelativePath("sweet")
public interface RepositorySecurityService extends RemoteService {

    User login(String username, String password) throws RepositoryProviderException;

    void logout(String sessionId) throws RepositoryProviderException;

    boolean isValid(String sessionId);
}
