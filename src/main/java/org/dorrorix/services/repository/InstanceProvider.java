package org.dorrorix.services.repository;

import java.util.Map;

import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstancePreview;
import org.dorrorix.model.EIURI;

/**
 * Reads an instance and what belongs with it from a repository, as the session's user (the public,
 * published view without a session).
 */
public interface InstanceProvider {

    /** The instance with its properties, for editing. */
    EIInstance getEditInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    /** The instance with its properties, for viewing. */
    EIInstance getViewInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException;

    /** Sets on the instance the resources that link to it, and returns it. */
    EIInstance setReferencingResources(String sessionId, EIInstance instance) throws RepositoryProviderException;

    /** The definition of each property of the instance, by property URI. */
    Map<EIURI, String> getToolTips(String sessionId, EIInstance instance) throws RepositoryProviderException;

    /** A preview of the instance that an object property value points to. */
    EIInstancePreview getObjectPropertyValuePreview(String sessionId, EIURI instanceUri)
            throws RepositoryProviderException;
}
