/*
 * Declares the asynchronous client side of SweetService. GWT pairs each method with its
 * synchronous one by name and parameters, with an AsyncCallback appended last, and reports an
 * error when the two interfaces disagree. Every method returns void at once. The result, with
 * primitive returns boxed (boolean as Boolean, void as Void), reaches onSuccess later. A
 * RepositoryProviderException or transport error reaches onFailure instead. Code placed after a
 * call cannot see its result and must run from the callback.
 */
package org.dorrorix.ui.gwt.sweet.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIInstancePreview;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.AuthSearchRequest;

/** The asynchronous form of {@link SweetService}. */
public interface SweetServiceAsync {

    /**
     * With a Void callback, onSuccess gets null once the server has finished creating the
     * instance.
     */
    void createInstance(String sessionId, EIInstance instance, EIEntity workspaceEntity, AsyncCallback<Void> callback);

    void createAndReleaseInstance(String sessionId, EIInstance instance, EIEntity workspaceEntity,
            AsyncCallback<Void> callback);

    void createInstances(String sessionId, List<EIInstance> instances, EIEntity workspace, AsyncCallback<Void> callback);

    void createAndReleaseInstances(String sessionId, List<EIInstance> instances, EIEntity workspace,
            AsyncCallback<Void> callback);

    void deleteInstance(String sessionId, EIURI instanceUri, AsyncCallback<Void> callback);

    void claimAndDeleteInstance(String sessionId, EIURI instanceUri, AsyncCallback<Void> callback);

    void deleteInstances(String sessionId, List<EIURI> instanceUris, AsyncCallback<Void> callback);

    void getToken(String sessionId, EIURI instanceUri, AsyncCallback<String> callback);

    /**
     * The map keyed by URI arrives whole in one onSuccess call.
     */
    void getTokens(String sessionId, List<EIURI> instanceUris, AsyncCallback<Map<EIURI, String>> callback);

    void updateInstance(String sessionId, EIInstance instance, String token, AsyncCallback<Void> callback);

    void updateAndReleaseInstance(String sessionId, EIInstance instance, String token, AsyncCallback<Void> callback);

    void updateInstances(String sessionId, Map<EIInstance, String> instancesWithTokens, AsyncCallback<Void> callback);

    void selectQuery(String sessionId, String query, AsyncCallback<List<EIInstanceMinimal>> callback);

    /**
     * The synchronous boolean answer arrives boxed as Boolean.
     */
    void askQuery(String sessionId, String sparql, AsyncCallback<Boolean> callback);

    /**
     * Both getEmptyEIInstance overloads need their own asynchronous form here, each ending with
     * the callback.
     */
    void getEmptyEIInstance(String sessionId, EIURI classUri, EIEntity instanceEntity, AsyncCallback<EIInstance> callback);

    void getEmptyEIInstance(String sessionId, EIURI classUri, AsyncCallback<EIInstance> callback);

    void deepCopy(String sessionId, EIURI originalUri, AsyncCallback<EIInstance> callback);

    /**
     * Only return types are boxed; the int count parameter stays primitive.
     */
    void getNewInstanceID(String sessionId, int count, AsyncCallback<List<EIURI>> callback);

    void listResourcesForObjectPropertyValue(String sessionId, EIURI classUri, EIURI provider, EIURI state,
            boolean onlyProvider, AsyncCallback<List<EIInstanceMinimal>> callback);

    void getRootSuperclassForInstanceUri(String sessionId, EIURI instanceUri, AsyncCallback<EIClass> callback);

    void getClassAndSuperclassesForInstanceUri(String sessionId, EIURI instanceUri, AsyncCallback<List<EIClass>> callback);

    /**
     * Mirrors the synchronous form that takes no session ID, so only the class and callback are
     * passed.
     */
    void getRootSuperClass(EIClass eclass, AsyncCallback<EIClass> callback);

    void claim(String sessionId, List<EIURI> uris, AsyncCallback<List<EIURI>> callback);

    void listResources(String sessionId, AuthSearchRequest queryRequest, String orderByVariable, boolean isAscending,
            boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly, AsyncCallback<List<EIInstanceMinimal>> callback);

    /**
     * The callback follows stubsOnly; every argument before it keeps the order of the synchronous
     * listReferencingResources.
     */
    void listReferencingResources(String sessionId, EIURI resourceUri, AuthSearchRequest queryRequest,
            String orderByVariable, boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly, AsyncCallback<List<EIInstanceMinimal>> callback);

    void listLinkedResourcesInState(String sessionId, EIURI resourceUri, EIURI state,
            AsyncCallback<List<EIInstanceMinimal>> callback);

    void listWorkFlowTransitions(String sessionId, AsyncCallback<List<WorkFlowTransition>> callback);

    void release(String sessionId, List<EIURI> uris, AsyncCallback<List<EIURI>> callback);

    void transition(String sessionId, List<EIURI> uris, EIEntity transitionEntity, AsyncCallback<List<EIURI>> callback);

    void claimAndTransition(String sessionId, List<EIURI> uris, EIEntity transitionEntity,
            AsyncCallback<List<EIURI>> callback);

    void getModifiedDates(String sessionId, List<EIURI> uris, AsyncCallback<Map<EIURI, String>> callback);

    void setReferencingResources(String sessionId, EIInstance instance, AsyncCallback<EIInstance> callback);

    void getEditInstance(String sessionId, EIURI instanceUri, AsyncCallback<EIInstance> callback);

    void claimAndGetEditInstance(String sessionId, EIURI instanceUri, AsyncCallback<EIInstance> callback);

    void getViewInstance(String sessionId, EIURI instanceUri, AsyncCallback<EIInstance> callback);

    void getToolTips(String sessionID, EIInstance instance, AsyncCallback<Map<EIURI, String>> callback);

    void getObjectPropertyValuePreview(String sessionID, EIURI instanceUri, AsyncCallback<EIInstancePreview> callback);

    /**
     * The synchronous method already returns Boolean, so the callback type is the same and the
     * call takes no other argument.
     */
    void reloadProperties(AsyncCallback<Boolean> callback);
}
