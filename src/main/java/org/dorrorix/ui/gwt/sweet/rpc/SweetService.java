/*
 * Declares the GWT RPC calls the data tool's client makes on its server, under the same relative
 * path "sweet" as RepositorySecurityService. The calls create, update, delete, claim, list, query
 * and transition repository resources. All methods except getRootSuperClass and reloadProperties
 * take the session ID first and declare RepositoryProviderException, which GWT RPC sends back to
 * the client as a failure. Every parameter and result type must be GWT-serializable, and
 * SweetServiceAsync must mirror each signature here.
 */
package org.dorrorix.ui.gwt.sweet.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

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
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * The data tool's service (relative path "sweet" of the module "sweet"): the session user's
 * resources in the node's repository, their workflow, and queries.
 */
@RemoteServiceRelativePath("sweet")
public interface SweetService extends RemoteService {

    /**
     * Takes one instance; createInstances takes a list instead, with one workspace entity for the
     * whole list.
     */
    void createInstance(String sessionId, EIInstance instance, EIEntity workspaceEntity) throws RepositoryProviderException;

    void createAndReleaseInstance(String sessionId, EIInstance instance, EIEntity workspaceEntity) throws RepositoryProviderException;

    void createInstances(String sessionId, List<EIInstance> instances, EIEntity workspace) throws RepositoryProviderException;

    /**
     * The list form of createAndReleaseInstance, again with a single workspace entity for every
     * instance in the list.
     */
    void createAndReleaseInstances(String sessionId, List<EIInstance> instances, EIEntity workspace) throws RepositoryProviderException;

    void deleteInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    void claimAndDeleteInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    void deleteInstances(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException;

    /**
     * Returns a token string for one URI; getTokens returns one per URI as a map keyed by URI.
     */
    String getToken(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    Map<EIURI, String> getTokens(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException;

    /**
     * Takes a token string of the same type getToken returns. updateInstances instead pairs each
     * instance with its token in one map.
     */
    void updateInstance(String sessionId, EIInstance instance, String token) throws RepositoryProviderException;

    void updateAndReleaseInstance(String sessionId, EIInstance instance, String token) throws RepositoryProviderException;

    void updateInstances(String sessionId, Map<EIInstance, String> instancesWithTokens) throws RepositoryProviderException;

    List<EIInstanceMinimal> selectQuery(String sessionId, String query) throws RepositoryProviderException;

    /**
     * Answers with a single boolean rather than rows, unlike selectQuery, which returns minimal
     * instances.
     */
    boolean askQuery(String sessionId, String sparql) throws RepositoryProviderException;

    /**
     * Overloaded: this form takes an instance entity, while the next one takes only the class URI.
     */
    EIInstance getEmptyEIInstance(String sessionId, EIURI classUri, EIEntity instanceEntity) throws RepositoryProviderException;

    EIInstance getEmptyEIInstance(String sessionId, EIURI classUri) throws RepositoryProviderException;

    EIInstance deepCopy(String sessionId, EIURI originalUri) throws RepositoryProviderException;

    /**
     * Takes a count and returns a list of URIs.
     */
    List<EIURI> getNewInstanceID(String sessionId, int count) throws RepositoryProviderException;

    List<EIInstanceMinimal> listResourcesForObjectPropertyValue(String sessionId, EIURI classUri, EIURI provider, EIURI state,
            boolean onlyProvider) throws RepositoryProviderException;

    EIClass getRootSuperclassForInstanceUri(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    List<EIClass> getClassAndSuperclassesForInstanceUri(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    /**
     * Unlike the other calls except reloadProperties, this one takes no session ID and declares no
     * checked exception.
     */
    EIClass getRootSuperClass(EIClass eclass);

    List<EIURI> claim(String sessionId, List<EIURI> uris) throws RepositoryProviderException;

    /**
     * The three boolean filters and stubsOnly follow the ordering variable and direction. Callers
     * must pass them in this exact order, because they are told apart only by position.
     */
    List<EIInstanceMinimal> listResources(String sessionId, AuthSearchRequest queryRequest, String orderByVariable,
            boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly) throws RepositoryProviderException;

    /**
     * Takes the same search, ordering and filter arguments as listResources, plus the URI of the
     * resource the results relate to.
     */
    List<EIInstanceMinimal> listReferencingResources(String sessionId, EIURI resourceUri, AuthSearchRequest queryRequest,
            String orderByVariable, boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly)
            throws RepositoryProviderException;

    List<EIInstanceMinimal> listLinkedResourcesInState(String sessionId, EIURI resourceUri, EIURI state) throws RepositoryProviderException;

    List<WorkFlowTransition> listWorkFlowTransitions(String sessionId) throws RepositoryProviderException;

    /**
     * Release, transition and claimAndTransition all take a list of URIs and return a list of
     * URIs. The two transition forms also take the transition entity.
     */
    List<EIURI> release(String sessionId, List<EIURI> uris) throws RepositoryProviderException;

    List<EIURI> transition(String sessionId, List<EIURI> uris, EIEntity transitionEntity) throws RepositoryProviderException;

    List<EIURI> claimAndTransition(String sessionId, List<EIURI> uris, EIEntity transitionEntity) throws RepositoryProviderException;

    Map<EIURI, String> getModifiedDates(String sessionId, List<EIURI> uris) throws RepositoryProviderException;

    /**
     * Takes an instance and returns an instance. Callers should use the returned object, since GWT
     * RPC sends a serialized copy and does not change the argument in place.
     */
    EIInstance setReferencingResources(String sessionId, EIInstance instance) throws RepositoryProviderException;

    EIInstance getEditInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    EIInstance claimAndGetEditInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    EIInstance getViewInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    Map<EIURI, String> getToolTips(String sessionID, EIInstance instance) throws RepositoryProviderException;

    EIInstancePreview getObjectPropertyValuePreview(String sessionID, EIURI instanceUri) throws RepositoryProviderException;

    /** Makes the program read its configuration file again. */
    Boolean reloadProperties();
}
