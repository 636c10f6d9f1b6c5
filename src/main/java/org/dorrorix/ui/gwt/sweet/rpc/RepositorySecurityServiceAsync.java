/*
 * The GWT client form of the login service: each call returns at once, and its User, Void or
 * Boolean result reaches the callback.
 */
package org.dorrorix.ui.gwt.sweet.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.dorrorix.datatools.User;

/** The asynchronous form of {@link RepositorySecurityService}. */
public interface RepositorySecurityServiceAsync {

    void login(String username, String password, AsyncCallback<User> callback);

    void logout(String sessionId, AsyncCallback<Void> callback);

    void isValid(String sessionId, AsyncCallback<Boolean> callback);
}
