/*
 * Sends claim, release and transition requests for a list of resources to the repository's
 * workflow service as the session's user, through RepositoryQueryProvider.call. All three actions
 * share one private method. It posts the action, the URIs and, for a transition only, the
 * transition's URI, then reads the plain-text answer as the URIs that changed.
 */
package org.dorrorix.datatools.repository;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.datatools.provider.WorkFlowProvider;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryHttpConfig.RepositoryLocale;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Claims, releases and transitions resources at the node's repository. A transition needs the
 * user's claim and releases it.
 */
public class RepositoryWorkflowProvider implements WorkFlowProvider {

    private final RepositoryHttpConfig repoConfig;

    public RepositoryWorkflowProvider(EIModelProvider eiModelProvider, RepositoryHttpConfig repoConfig) {
        this.repoConfig = repoConfig;
    }

    @Override
    public List<EIURI> claim(String sessionId, List<EIURI> uris) throws RepositoryProviderException {
        // A null transition drops that field from the form.
        return workflow(sessionId, "claim", uris, null);
    }

    @Override
    public List<EIURI> release(String sessionId, List<EIURI> uris) throws RepositoryProviderException {
        return workflow(sessionId, "release", uris, null);
    }

    @Override
    public List<EIURI> transition(String sessionId, List<EIURI> uris, EIEntity transitionEntity) throws RepositoryProviderException {
        return workflow(sessionId, "transition", uris, transitionEntity.getURI().toString());
    }

    private List<EIURI> workflow(String sessionId, String action, List<EIURI> uris, String transition)
            throws RepositoryProviderException {
        // URIs joined by spaces with a trailing one; an empty list still sends an empty uris
        // field.
        StringBuilder form = new StringBuilder();
        for (EIURI uri : uris) {
            form.append(uri).append(' ');
        }
        List<EIURI> changed = new ArrayList<EIURI>();
        // One URI per line; each line is trimmed, which also removes a carriage return, and blank
        // lines are skipped, so an empty answer gives an empty list.
        for (String line : RepositoryQueryProvider.call(sessionId, repoConfig, RepositoryLocale.WORKFLOW_URL, "text/plain",
                "action", action, "uris", form.toString(), "transition", transition).split("\n")) {
            if (!line.trim().isEmpty()) {
                changed.add(EIURI.create(line.trim()));
            }
        }
        return changed;
    }
}
