package org.dorrorix.datatools.provider;

import java.util.List;

import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Lists the resources of a repository that the session user may see.
 */
public interface ListResourcesProvider {

    /**
     * The resources of the class (a value of an object property), in the state unless that is
     * null, and of the provider when onlyProvider.
     */
    List<EIInstanceMinimal> listResourcesForObjectPropertyValue(String sessionId, EIURI classUri, EIURI provider,
            EIURI state, boolean onlyProvider) throws RepositoryProviderException;

    /**
     * The resources of the request's type and provider, ordered by a projected variable; only those
     * the user has claimed when strictOwnerFilter, and only those the user created when
     * creatorFilter.
     */
    List<EIInstanceMinimal> listResources(String sessionId, AuthSearchRequest queryRequest, String orderByVariable,
            boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly)
            throws RepositoryProviderException;

    /** As {@link #listResources}, of the resources that link to resourceUri. */
    List<EIInstanceMinimal> listReferencingResources(String sessionId, EIURI resourceUri, AuthSearchRequest queryRequest,
            String orderByVariable, boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter,
            boolean stubsOnly) throws RepositoryProviderException;

    /** The resources that link to resourceUri and are in the state. */
    List<EIInstanceMinimal> listLinkedResourcesInState(String sessionId, EIURI resourceUri, EIURI state)
            throws RepositoryProviderException;
}
