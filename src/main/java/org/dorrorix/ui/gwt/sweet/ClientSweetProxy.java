/*
 * Wraps the data tool's two asynchronous GWT RPC services so that callers never pass a session id.
 * login stores the id from the returned user, each later call sends that stored id as its first
 * argument, and logout clears it. Calls made before a login succeeds, or after logout, send a null
 * session id. updateInstance chains two requests: it fetches the instance's edit token first and
 * sends the update only when the token arrives.
 */
package org.dorrorix.ui.gwt.sweet;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Collections;
import java.util.List;

import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.ui.gwt.sweet.rpc.RepositorySecurityService;
import org.dorrorix.ui.gwt.sweet.rpc.RepositorySecurityServiceAsync;
import org.dorrorix.ui.gwt.sweet.rpc.SweetService;
import org.dorrorix.ui.gwt.sweet.rpc.SweetServiceAsync;

/**
 * The data tool page's one door to its services: keeps the session of the user logged in and
 * makes each call with it.
 */
public class ClientSweetProxy {

    /**
     * One shared proxy, so the session id that login stores is seen by every caller that goes
     * through getInstance.
     */
    private static final ClientSweetProxy INSTANCE = new ClientSweetProxy();

    /**
     * GWT.create binds each async interface to its generated RPC proxy; both are made once,
     * together with the singleton.
     */
    private final SweetServiceAsync sweet = GWT.create(SweetService.class);
    private final RepositorySecurityServiceAsync security = GWT.create(RepositorySecurityService.class);
    private String sessionId;

    public static ClientSweetProxy getInstance() {
        return INSTANCE;
    }

    public void login(String username, String password, final AsyncCallback<User> callback) {
        security.login(username, password, new AsyncCallback<User>() {
            public void onSuccess(User user) {
                // The id is stored before the caller's callback runs, so calls made from inside
                // that onSuccess already carry it.
                sessionId = user.getSessionId();
                callback.onSuccess(user);
            }

            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }
        });
    }

    public void logout(AsyncCallback<Void> callback) {
        // The logout request takes the old id as its argument, and the field is cleared as soon as
        // the request is sent. Later calls therefore go out with null even if the logout itself
        // fails.
        security.logout(sessionId, callback);
        sessionId = null;
    }

    /** The instance for viewing. */
    public void getInstance(EIURI instanceUri, AsyncCallback<EIInstance> callback) {
        sweet.getViewInstance(sessionId, instanceUri, callback);
    }

    public void getEditInstance(EIURI instanceUri, AsyncCallback<EIInstance> callback) {
        sweet.getEditInstance(sessionId, instanceUri, callback);
    }

    /** A new instance of the class, with a new URI and no values. */
    public void getEmptyEIInstance(EIURI classUri, AsyncCallback<EIInstance> callback) {
        sweet.getEmptyEIInstance(sessionId, classUri, callback);
    }

    public void createInstances(List<EIInstance> instances, AsyncCallback<Void> callback) {
        sweet.createInstances(sessionId, instances, null, callback);
    }

    /** Saves the instance with its current edit token. */
    public void updateInstance(final EIInstance instance, final AsyncCallback<Void> callback) {
        // The update must carry the instance's current token, so it is sent only from the token's
        // success. A failure of the token call reaches the caller through this wrapper, and a
        // failure of the update reaches it directly.
        sweet.getToken(sessionId, instance.getInstanceURI(), new AsyncCallback<String>() {
            public void onSuccess(String token) {
                sweet.updateInstance(sessionId, instance, token, callback);
            }

            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }
        });
    }

    public void deleteInstance(EIURI instanceUri, AsyncCallback<Void> callback) {
        sweet.deleteInstance(sessionId, instanceUri, callback);
    }

    /** The resources the user created, by label. */
    public void listResources(AsyncCallback<List<EIInstanceMinimal>> callback) {
        // The request and flag arguments are fixed here, so every caller gets the same listing.
        sweet.listResources(sessionId, new AuthSearchRequest(), null, true, false, true, false, callback);
    }

    public void listResourcesForObjectPropertyValue(EIURI classUri, EIURI provider, boolean onlyProvider,
                                                    AsyncCallback<List<EIInstanceMinimal>> callback) {
        sweet.listResourcesForObjectPropertyValue(sessionId, classUri, provider, null, onlyProvider, callback);
    }

    public void listWorkFlowTransitions(AsyncCallback<List<WorkFlowTransition>> callback) {
        sweet.listWorkFlowTransitions(sessionId, callback);
    }

    public void claim(EIURI instanceUri, AsyncCallback<List<EIURI>> callback) {
        // Claim, release and transition each wrap the single URI in a one-element list. The
        // returned list is what SweetApp reads: empty means nothing changed.
        sweet.claim(sessionId, Collections.singletonList(instanceUri), callback);
    }

    public void release(EIURI instanceUri, AsyncCallback<List<EIURI>> callback) {
        sweet.release(sessionId, Collections.singletonList(instanceUri), callback);
    }

    public void transition(EIURI instanceUri, EIEntity transition, AsyncCallback<List<EIURI>> callback) {
        sweet.transition(sessionId, Collections.singletonList(instanceUri), transition, callback);
    }
}
