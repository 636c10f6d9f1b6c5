/*
 * GWT async counterpart of SecurityServiceRemote, used by client code for institution lookup,
 * login, logout and session queries; each result arrives through the AsyncCallback.
 */
package org.dorrorix.ui.gwt.security.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.model.EIEntity;

public interface SecurityServiceRemoteAsync {

    void getInstitutions(AsyncCallback<List<EIEntity>> callback);

    void logIn(String instID, String user, String pass, AsyncCallback<String> callback);
    
    void logIn(String instID, String sesID, String user, String pass, AsyncCallback<String> callback);

    /**
     * The Void callback carries no value; success only signals that the logout call completed.
     */
    void logOut(String sesID, AsyncCallback<Void> callback);

    void hasSession(String sesID, AsyncCallback<Boolean> callback);

    void getUsername(String sesID, AsyncCallback<String> callback);

    void getUserURI(String sesID, AsyncCallback<String> callback);
}
