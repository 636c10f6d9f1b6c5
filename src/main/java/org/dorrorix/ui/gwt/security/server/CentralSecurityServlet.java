package org.dorrorix.ui.gwt.security.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIEntity;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.identity.IdentityServiceException;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.services.uiconfig.SearchUIConfig;
import org.dorrorix.ui.gwt.security.rpc.SecurityServiceRemote;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Remote servlet for central searching login.  Uses the
 * authentication manager.
 *
 */
public final class CentralSecurityServlet extends RemoteServiceServlet implements SecurityServiceRemote {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CentralSecurityServlet.class);
    /**
     * A single static manager shared by every instance of this servlet.
     */
    private static final AuthenticationManager authMgr = AuthenticationManager.getInstance();

    private NodeRegistryService nodeRegistry;

    private final SearchUIConfig searchUIConfig = SearchUIConfig.getInstance();

    /**
     * Read once in init. A later change in SearchUIConfig is not seen by this servlet.
     */
    private boolean requiresLogin;

    @Override
    public void init() {
        WebApplicationContext ctx =
                WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
        // The Spring bean is looked up by type. If no web application context is registered, ctx
        // is null and init fails.
        nodeRegistry = ctx.getBean(NodeRegistryService.class);
        requiresLogin = searchUIConfig.requiresLogin();
    }

    @Override
    public void destroy() {
    }

    /**
     * Get the list of institutions from the node registry.
     *
     * @return List<EIEntity>
     */
    @Override
    public List<EIEntity> getInstitutions() throws ExternalServiceException {
        return nodeRegistry.getInstitutionEntities();
    }

    /**
     * Login for the central search.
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
     * Login for central search including existing session data.
     *
     * @param sesID      the user's existing session id
     * @param user       the current username
     * @param userpasswd the current user's password
     * @return the session id
     */
    @Override
    public String logIn(String instID, String sesID, String user, final String userpasswd)
            throws ExternalServiceException {

        // The sesID argument is ignored in both branches here.
        if (requiresLogin) {
            try {
                // No base URL for central search.
                logger.info("institution ID: " + instID + "; Central search, no base url.");
                // A null base URL is passed because central search has no repository base URL.
                return authMgr.logIn(null, "Central", instID, user, userpasswd, true);
            } catch (Exception e) {
                // Identity-service failures map to UNAUTHORIZED. Any other exception, runtime ones
                // included, maps to BAD_LOGIN.
                if (e instanceof IdentityServiceException) {
                    logger.info("Couldn't log in user '" + user + "' using the identity service. ");
                    throw new ExternalServiceException(e, ExternalServiceExceptionType.UNAUTHORIZED);
                } else {
                    logger.info("Couldn't log in user '" + user + "'");
                    throw new ExternalServiceException(e, ExternalServiceExceptionType.BAD_LOGIN);
                }
            }
        } else {
            // With no login required, user and password are ignored and an anonymous session is
            // issued.
            return authMgr.logIn();
        }
    }

    /**
     * Log the user out.  If no login is required, an anonymous login follows.
     *
     * @param sesID - current session id
     */
    @Override
    public void logOut(String sesID) {
        try {
            authMgr.logOut(null, sesID);
            // The anonymous login's session id is not returned to the caller.
            if (!requiresLogin) {
                authMgr.logIn();
            }
        } catch (Throwable t) {
            logger.error("Error in logout", t);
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
        if (requiresLogin) {
            return authMgr.isValid(sesID, false);
        } else {
            // Always true without required login, even for a null or unknown session id.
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
            // Failures are logged under "getSession" and turned into a null return.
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
            logger.error("Error in getSession", t);
            return null;
        }
    }
}
