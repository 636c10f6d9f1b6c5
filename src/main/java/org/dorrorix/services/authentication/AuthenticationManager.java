package org.dorrorix.services.authentication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.identity.IdentityServiceException;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * The sessions of the program's users: anonymous sessions, and sessions of users whose name and
 * password a repository (its whoami URL) or, for the central search, the identity service has
 * accepted. A session ends at logout or after {@link #SESSION_TIMEOUT_MILLIS} without use.
 */
public final class AuthenticationManager {

    private static final Log logger = LogFactory.getLog(AuthenticationManager.class);
    private static final AuthenticationManager INSTANCE = new AuthenticationManager();

    /** A session unused for this long is no longer valid. */
    static final long SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L;

    /** The time source of the session expiry. */
    Clock clock = Clock.systemUTC();

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    /** One session: its user (none when anonymous) and when it was last used. */
    private static final class Session {
        private final String appName;
        private final String institutionId;
        private final UsernamePasswordCredentials credentials;
        private final String userURI;
        private volatile long lastAccess;

        private Session(String appName, String institutionId, UsernamePasswordCredentials credentials,
                        String userURI, long lastAccess) {
            this.appName = appName;
            this.institutionId = institutionId;
            this.credentials = credentials;
            this.userURI = userURI;
            this.lastAccess = lastAccess;
        }
    }

    private AuthenticationManager() {
    }

    public static AuthenticationManager getInstance() {
        return INSTANCE;
    }

    /** Starts an anonymous session and returns its id. */
    public String logIn() {
        return putSession(null, new Session(null, null, null, null, clock.millis()));
    }

    /** Keeps the given session if it is valid; otherwise starts an anonymous one. */
    public String logIn(String sesID) {
        if (isValid(sesID, true)) {
            return sesID;
        }
        return logIn();
    }

    /**
     * Starts a session for a user.
     *
     * @param loginUrl a repository's whoami URL, or null for the identity service of the
     *                 configuration (central search)
     * @param appName  the application logging in, for the log
     * @param instID   the institution chosen at login
     * @param validate whether the name and password are checked now; when false the session is
     *                 made without a check
     * @return the session id
     * @throws IdentityServiceException    if the identity service refuses the user or fails
     * @throws RepositoryProviderException if the repository refuses the user (UNAUTHORIZED) or
     *                                     fails (FAILED_ACTION)
     */
    public String logIn(String loginUrl, String appName, String instID, String user, String password,
                        boolean validate) throws IdentityServiceException, RepositoryProviderException {
        return logIn(loginUrl, appName, null, instID, user, password, validate);
    }

    /**
     * As the form without sesID; a known session id is kept and its session given to the user.
     */
    public String logIn(String loginUrl, String appName, String sesID, String instID, String user,
                        String password, boolean validate)
            throws IdentityServiceException, RepositoryProviderException {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);
        String userURI = null;
        if (validate) {
            userURI = loginUrl == null ? whoAmIAtIdentityService(credentials)
                                       : whoAmIAtRepository(loginUrl, credentials);
        }
        logger.info(appName + ": user '" + user + "' logged in, institution " + instID);
        String keptId = sesID != null && sessions.containsKey(sesID) ? sesID : null;
        return putSession(keptId, new Session(appName, instID, credentials, userURI, clock.millis()));
    }

    /**
     * Whether the session exists and has been used within the timeout.
     *
     * @param touch whether this call counts as a use of the session
     */
    public boolean isValid(String sesID, boolean touch) {
        Session session = validSession(sesID);
        if (session != null && touch) {
            session.lastAccess = clock.millis();
        }
        return session != null;
    }

    /** The user name of a valid session; null for an anonymous, unknown or expired one. */
    public String getUsername(String sesID) {
        UsernamePasswordCredentials credentials = getCredentials(sesID);
        return credentials == null ? null : credentials.getUserName();
    }

    /** The user URI of a valid session; null for an anonymous, unknown or expired one. */
    public String getUserId(String sesID) {
        Session session = validSession(sesID);
        return session == null ? null : session.userURI;
    }

    /**
     * The name and password of a valid session's user, for calls to the repository on the user's
     * behalf; null for an anonymous, unknown or expired session.
     */
    public UsernamePasswordCredentials getCredentials(String sesID) {
        Session session = validSession(sesID);
        return session == null ? null : session.credentials;
    }

    /**
     * Ends the session, and the user's repository session at logoutUrl unless that is null.
     *
     * @throws RepositoryProviderException if the repository refuses the user (UNAUTHORIZED) or
     *                                     fails (FAILED_ACTION); the session is ended all the same
     */
    public void logOut(String logoutUrl, String sesID) throws RepositoryProviderException {
        Session session = sesID == null ? null : sessions.remove(sesID);
        if (session == null || session.credentials == null || logoutUrl == null) {
            return;
        }
        logger.info(session.appName + ": user '" + session.credentials.getUserName() + "' logged out");
        int status = call(new HttpPost(logoutUrl), session.credentials, null);
        if (status == HttpStatus.SC_UNAUTHORIZED) {
            throw new RepositoryProviderException("Repository refused user " + session.credentials.getUserName(),
                                                  ExternalServiceExceptionType.UNAUTHORIZED);
        } else if (status != HttpStatus.SC_OK) {
            throw new RepositoryProviderException("Repository logout failed: HTTP " + status,
                                                  ExternalServiceExceptionType.FAILED_ACTION);
        }
    }

    /** Ends every session. */
    public void shutdown() {
        sessions.clear();
    }

    private Session validSession(String sesID) {
        if (sesID == null) {
            return null;
        }
        Session session = sessions.get(sesID);
        if (session != null && isExpired(session)) {
            sessions.remove(sesID, session);
            return null;
        }
        return session;
    }

    private boolean isExpired(Session session) {
        return clock.millis() - session.lastAccess >= SESSION_TIMEOUT_MILLIS;
    }

    private String putSession(String sesID, Session session) {
        sessions.values().removeIf(this::isExpired);
        String id = sesID == null ? UUID.randomUUID().toString() : sesID;
        sessions.put(id, session);
        return id;
    }

    private String whoAmIAtRepository(String loginUrl, UsernamePasswordCredentials credentials)
            throws RepositoryProviderException {
        Properties user = new Properties();
        int status = call(new HttpGet(loginUrl), credentials, user);
        if (status == HttpStatus.SC_UNAUTHORIZED) {
            throw new RepositoryProviderException("Repository refused user " + credentials.getUserName(),
                                                  ExternalServiceExceptionType.UNAUTHORIZED);
        } else if (status != HttpStatus.SC_OK) {
            throw new RepositoryProviderException("Repository login failed: HTTP " + status,
                                                  ExternalServiceExceptionType.FAILED_ACTION);
        }
        return user.getProperty("uri");
    }

    private String whoAmIAtIdentityService(UsernamePasswordCredentials credentials)
            throws IdentityServiceException {
        String url;
        try {
            url = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration()
                    .getConfigurationProperty(EIAppsPropertyKeys.IDENTITY_SERVICE_URL);
        } catch (EIAppsConfigurationException e) {
            throw new IdentityServiceException("Configuration not readable", e);
        }
        if (url == null) {
            throw new IdentityServiceException("No identity service configured", null);
        }
        try {
            return whoAmIAtRepository(url, credentials);
        } catch (RepositoryProviderException e) {
            throw new IdentityServiceException(e.getMessage(), e);
        }
    }

    /**
     * Sends the request with the user's basic authentication and returns the HTTP status; reads
     * the answer into answer (Properties form) unless that is null. A failed connection gives -1.
     */
    private static int call(HttpRequestBase request, UsernamePasswordCredentials credentials, Properties answer) {
        try {
            request.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(credentials, request, null));
            try (CloseableHttpResponse response = ConnectionManager.getInstance().getHttpClient().execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (answer != null && status == HttpStatus.SC_OK) {
                    try (InputStream in = response.getEntity().getContent()) {
                        answer.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } else {
                    EntityUtils.consume(response.getEntity());
                }
                return status;
            }
        } catch (IOException | AuthenticationException e) {
            logger.warn("Call to " + request.getURI() + " failed", e);
            return -1;
        }
    }
}
