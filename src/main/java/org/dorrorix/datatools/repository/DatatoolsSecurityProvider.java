package org.dorrorix.datatools.repository;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.identity.IdentityServiceException;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryHttpConfig.RepositoryLocale;
import org.dorrorix.services.repository.RepositoryProviderException;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;

/**
 * The data tool's users and sessions at the node's repository: login and logout there, and the
 * workflow transitions it offers.
 */
public class DatatoolsSecurityProvider {

    private static final String TRANSITIONS_QUERY = "PREFIX repo: <" + EIREPO.NS + "> "
            + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> "
            + "SELECT ?t ?t_label ?from ?from_label ?to ?to_label WHERE { GRAPH repo:AdminGraph { "
            + "?t repo:fromState ?from ; repo:toState ?to ; rdfs:label ?t_label . "
            + "?from rdfs:label ?from_label . ?to rdfs:label ?to_label } } ORDER BY ?t_label";

    private final RepositoryHttpConfig repoConfig;

    /** @param nodeUrl the URL of the node whose repository holds the data */
    public DatatoolsSecurityProvider(String nodeUrl) {
        this.repoConfig = new RepositoryHttpConfig(nodeUrl);
    }

    public RepositoryHttpConfig getRepoConfig() {
        return repoConfig;
    }

    /**
     * Logs the user in at the repository.
     *
     * @throws RepositoryProviderException UNAUTHORIZED for a wrong name or password
     */
    public User login(String username, String password) throws RepositoryProviderException {
        try {
            return new User(AuthenticationManager.getInstance().logIn(repoConfig.getFullRepositoryUrl(RepositoryLocale.WHOAMI_URL),
                    "sweet", null, username, password, true), username);
        } catch (IdentityServiceException e) {
            throw new RepositoryProviderException(e.getMessage(), e, ExternalServiceExceptionType.FAILED_ACTION);
        }
    }

    public void logout(String sessionId) throws RepositoryProviderException {
        AuthenticationManager.getInstance().logOut(repoConfig.getFullRepositoryUrl(RepositoryLocale.LOGOUT_URL), sessionId);
    }

    public boolean isValid(String sessionId) {
        return AuthenticationManager.getInstance().isValid(sessionId, true);
    }

    /** The repository's workflow transitions, by label. */
    public List<WorkFlowTransition> listWorkFlowTransitions(String sessionId) throws RepositoryProviderException {
        List<WorkFlowTransition> transitions = new ArrayList<WorkFlowTransition>();
        for (ResultSet rows = new RepositoryQueryProvider(null, repoConfig).rows(sessionId, TRANSITIONS_QUERY); rows.hasNext(); ) {
            QuerySolution row = rows.next();
            transitions.add(new WorkFlowTransition(entity(row, "t"), entity(row, "from"), entity(row, "to")));
        }
        return transitions;
    }

    /** The entity of the row's variable and its label variable (name + "_label"). */
    private static EIEntity entity(QuerySolution row, String variable) {
        return EIEntity.create(row.getResource(variable).getURI(), row.getLiteral(variable + "_label").getString());
    }
}
