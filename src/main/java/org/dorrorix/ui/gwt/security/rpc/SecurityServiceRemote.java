package org.dorrorix.ui.gwt.security.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.model.EIEntity;

/**
 * GWT RPC endpoint at "security". Implemented by both the central and the node servlets below.
 */
@RemoteServiceRelativePath("security")
public interface SecurityServiceRemote extends RemoteService {

    /**
     * Get the set of institutions to log into.
     */
    List<EIEntity> getInstitutions() throws ExternalServiceException;

    /**
     * Login given institution, username, and password.
     *
     * @param instID   the institution to log into
     * @param username the username of the person logging in.
     * @param password the username's password
     */
    String logIn(String instID, String username, String password)
            throws ExternalServiceException;

    /**
     * Same as the three-argument login but also takes an existing session id. Both shown
     * implementations call this with a null sesID from the shorter form.
     */
    String logIn(String instID, String sesID, String username, String password)
            throws ExternalServiceException;

    /**
     * Log out given the current session id.
     *
     * @param sesID the current user's session id
     */
    void logOut(String sesID);

    /**
     * Determine if the supplied session is still valid.
     *
     * @param sesID id of the session to be checked.
     * @return true if session is valid
     */
    Boolean hasSession(String sesID);

    /**
     * Get the username associated with the session id.
     *
     * @param sesID associated with the session.
     */
    String getUsername(String sesID);

    /**
     * Get the user's URI associated with the session id.
     *
     * @param sesID associated with the session.
     */
    String getUserURI(String sesID);
}
