package org.dorrorix.ui.gwt.security.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.identity.IdentityServiceException;
import org.dorrorix.services.nodeinfo.LocalNodeService;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.services.uiconfig.SearchUIConfig;
import org.dorrorix.ui.gwt.security.rpc.SecurityServiceRemote;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Remote security servlet for the search application at
 * individual nodes.
 *
 * @see org.dorrorix.services.authentication.AuthenticationManager
 */
public final class NodeSecurityServlet extends RemoteServiceServlet implements SecurityServiceRemote {

    private static final long serialVersionUID = 8052796932518580272L;

    private static final Log logger = LogFactory.getLog(NodeSecurityServlet.class);
    private static final boolean isDebugEnabled = logger.isDebugEnabled();

    private static final AuthenticationManager authMgr = AuthenticationManager.getInstance();

    private final SearchUIConfig searchUIConfig = SearchUIConfig.getInstance();

    private LocalNodeService localNode;

    /**
     * Eagle-I URI of the institution at this node.
     */
    private EIURI institutionId;

    @Override
    public void init() {
        WebApplicationContext ctx =
                WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
        localNode = ctx.getBean(LocalNodeService.class);
    }

    @Override
    public void destroy() {
    }

    /**
     * For the node search, only the local institution is returned.
     *
     * @return List<EIEntity>
     */
    @Override
    public List<EIEntity> getInstitutions() throws ExternalServiceException {
        // A node search always offers exactly one institution, the local one.
        List<EIEntity> result = new ArrayList<EIEntity>();
        InstitutionConfig iConfig = localNode.getLocalInstitution();
        result.add(EIEntity.create(iConfig.getInstitutionURI(), iConfig.getLabel()));
        return result;
    }

    /**
     * Login for direct node searching.  NOTE that any username or password
     * arguments are ignored if no login is required and a systemUser is configured.
     *
     * @param user       the current username
     * @param userpasswd the current user's password
     * @return the session id
     */
    @Override
    public String logIn(String instID, String user, final String userpasswd)
            throws ExternalServiceException {
        return logIn(instID, null, user, userpasswd);
    }

    /**
     * Login including node id and existing session id, if one.
     *
     * @param instID     the node's institution id
     * @param sesID      the user's existing session id
     * @param user       the current username
     * @param userpasswd the current user's password
     * @return the session id
     */
    @Override
    public String logIn(String instID, String sesID, String user, final String userpasswd)
            throws ExternalServiceException {

        // This field is overwritten on every login and is shared by all requests handled by this
        // servlet instance. Here it feeds only the log line.
        institutionId = EIURI.create(instID);
        RepositoryHttpConfig rconfig = new RepositoryHttpConfig(localNode.getLocalNodeConfig().getNodeUrlString(), true);
        logger.info("institution ID: " + institutionId + "; url: " + rconfig.getBaseURL());
        // The whoami URL is built before branching. It is used by both the required-login and the
        // system-user logins.
        String loginUrl = rconfig.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.WHOAMI_URL);

        // Read on every call, unlike the central servlet, which caches the flag at init.
        if (searchUIConfig.requiresLogin()) {
            try {
                // Credentials are checked against this node's repository URL.
                return authMgr.logIn(loginUrl, "Search", instID, user, userpasswd, true);
            } catch (Exception e) {
                // Identity-service failures map to UNAUTHORIZED and everything else to BAD_LOGIN.
                // sesID is ignored in this branch.
                if (e instanceof IdentityServiceException) {
                    logger.info("Couldn't log in user '" + user + "' using the identity service.");
                    throw new ExternalServiceException(e, ExternalServiceExceptionType.UNAUTHORIZED);
                } else {
                    logger.info("Couldn't log in user '" + user + "'");
                    throw new ExternalServiceException(e, ExternalServiceExceptionType.BAD_LOGIN);
                }
            }
        } else if (searchUIConfig.hasSystemUser()) {
            // No user login: log in as the configured system user.
            if (sesID == null) {
                return authMgr.logIn(loginUrl, "Tiered", instID, searchUIConfig.getSystemUser(),
                                     searchUIConfig.getSystemPw(), true);
            } else {
                // In this overload sesID comes before instID, so keep the argument order when
                // editing.
                return authMgr.logIn(loginUrl, "Tiered", sesID, instID, searchUIConfig.getSystemUser(),
                                     searchUIConfig.getSystemPw(), true);
            }
        } else {
            // No system user: anonymous login
            if (sesID == null) {
                // Anonymous login. An existing session id is reused when one is supplied.
                return authMgr.logIn();
            } else {
                return authMgr.logIn(sesID);
            }
        }
    }

    /**
     * Log the user out of the repository and the authentication manager.
     *
     * @param sesID - current session id
     */
    @Override
    public void logOut(String sesID) {
        try {
            RepositoryHttpConfig rconfig = new RepositoryHttpConfig(localNode.getLocalNodeConfig().getNodeUrlString(), true);

            String logoutUrl = rconfig.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.LOGOUT_URL);

            // Both the required-login and system-user modes log out against this node's repository
            // logout URL. Anonymous mode passes null.
            if (searchUIConfig.requiresLogin()) {
                authMgr.logOut(logoutUrl, sesID);
            } else if (searchUIConfig.hasSystemUser()) {
                // The logout goes back to this node's repository
                authMgr.logOut(logoutUrl, sesID);
            } else {
                authMgr.logOut(null, sesID);
            }
        } catch (RepositoryProviderException rpe) {
            if (rpe.getExceptionType() == ExternalServiceExceptionType.UNAUTHORIZED) {
                // Bad credentials are logged as a warning without a stack trace.
                logger.warn("Authentication failed.  Username and/or password is incorrect for the REPOSITORY.");
            } else {
                logger.error("Error in logout", rpe);
            }
        }
    }

    /**
     * Check if a session id is valid
     *
     * @param sesID id of the current session to check
     * @return true if valid or no login is required, false if not
     */
    @Override
    public Boolean hasSession(String sesID) {
        if (searchUIConfig.requiresLogin()) {
            return authMgr.isValid(sesID, false);
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Get the username of the current user
     *
     * @param sesID id of the current session to check
     * @return username of current user or null if fails
     */
    @Override
    public String getUsername(String sesID) {
        try {
            return authMgr.getUsername(sesID);
        } catch (Throwable t) {
            // Any failure is logged and becomes a null username.
            logger.error("Error in getSession", t);
            return null;
        }
    }

    /**
     * Get the user URI of the current user
     *
     * @param sesID id of the current session to check
     * @return userURI of current user or null if fails
     */
    @Override
    public String getUserURI(String sesID) {
        try {
            return authMgr.getUserId(sesID);
        } catch (Throwable t) {
            // Any failure is logged and becomes a null user URI.
            logger.error("Error in getSession", t);
            return null;
        }
    }
}
