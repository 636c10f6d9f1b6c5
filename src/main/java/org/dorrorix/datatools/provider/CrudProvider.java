package org.dorrorix.datatools.provider;

import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Creates, reads, updates and deletes the session user's resources in a repository.
 */
public interface CrudProvider {

    void createInstance(String sessionId, EIInstance instance, EIEntity workspaceEntity) throws RepositoryProviderException;

    void createInstances(String sessionId, List<EIInstance> instances, EIEntity workspaceEntity) throws RepositoryProviderException;

    void deleteInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    void deleteInstances(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException;

    /** The edit token an update of the instance needs. */
    String getToken(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    Map<EIURI, String> getTokens(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException;

    /** Replaces the instance's statements; token is its current edit token. */
    void updateInstance(String sessionId, EIInstance instance, String token) throws RepositoryProviderException;

    void updateInstances(String sessionId, Map<EIInstance, String> instancesWithTokens) throws RepositoryProviderException;

    /** An instance of the class with the given entity and no values. */
    EIInstance getEmptyEIInstance(String sessionId, EIURI classUri, EIEntity instanceEntity) throws RepositoryProviderException;

    /** An instance of the class with a new URI and no values. */
    EIInstance getEmptyEIInstance(String sessionId, EIURI classUri) throws RepositoryProviderException;

    /** A copy of the instance with new URIs, not yet in the repository. */
    EIInstance deepCopy(String sessionId, EIURI originalUri) throws RepositoryProviderException;

    List<EIURI> getNewInstanceID(String sessionId, int count) throws RepositoryProviderException;

    /** The last change of each instance that has one. */
    Map<EIURI, String> getModifiedDates(String sessionId, List<EIURI> uris) throws RepositoryProviderException;
}
