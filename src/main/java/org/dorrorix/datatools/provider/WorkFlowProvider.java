package org.dorrorix.datatools.provider;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Moves resources through the repository's workflow as the session user; each call returns the
 * URIs it changed.
 */
public interface WorkFlowProvider {

    List<EIURI> claim(String sessionId, List<EIURI> uris) throws RepositoryProviderException;

    List<EIURI> release(String sessionId, List<EIURI> uris) throws RepositoryProviderException;

    List<EIURI> transition(String sessionId, List<EIURI> uris, EIEntity transitionEntity) throws RepositoryProviderException;
}
