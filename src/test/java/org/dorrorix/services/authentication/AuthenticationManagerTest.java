/*
 * Tests the AuthenticationManager singleton against a local HTTP server started by
 * RepositoryStandIn. It covers logins through the repository, central logins through the
 * configured identity service, anonymous sessions, and session expiry, which is driven by swapping
 * the manager's clock. The whoami URL is computed once from the server's base URL. Because every
 * test shares the same manager, reset() runs after each test to restore the system clock, shut the
 * manager down and clear cached configurations.
 */
package org.dorrorix.services.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Clock;
import java.time.Duration;

import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.services.identity.IdentityServiceException;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryHttpConfig.RepositoryLocale;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.utilities.EIAppsConfiguration.EIAppsConfigurationManager;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticationManagerTest {

    private static RepositoryStandIn repository;
    private static String whoami;
    /**
     * getInstance returns the shared singleton, so sessions and the clock persist between tests
     * unless reset() clears them.
     */
    private final AuthenticationManager authMgr = AuthenticationManager.getInstance();

    @BeforeClass
    public static void startRepository() throws Exception {
        repository = RepositoryStandIn.start(0);
        whoami = new RepositoryHttpConfig(repository.getBaseUrl()).getFullRepositoryUrl(RepositoryLocale.WHOAMI_URL);
    }

    @AfterClass
    public static void stopRepository() {
        repository.stop();
    }

    @After
    public void reset() {
        // The clock is restored before shutdown, so no later test runs in shifted time.
        authMgr.clock = Clock.systemUTC();
        authMgr.shutdown();
        EIAppsConfigurationManager.getInstance().clearConfigurations();
    }

    @Test
    public void repositoryLoginGivesTheUsersSessionUntilLogout() throws Exception {
        String sesID = authMgr.logIn(whoami, "Search", "inst", "alice", "alice-pw", true);
        assertTrue(authMgr.isValid(sesID, false));
        assertEquals("alice", authMgr.getUsername(sesID));
        // The user id is the server's base URL followed by "i/person-alice".
        assertEquals(repository.getBaseUrl() + "i/person-alice", authMgr.getUserId(sesID));
        assertTrue(repository.getSignedInUsers().contains("alice"));

        // After logout, the session is invalid locally and the server no longer lists alice as
        // signed in.
        authMgr.logOut(new RepositoryHttpConfig(repository.getBaseUrl()).getFullRepositoryUrl(RepositoryLocale.LOGOUT_URL), sesID);
        assertFalse(authMgr.isValid(sesID, false));
        assertNull(authMgr.getUsername(sesID));
        assertFalse(repository.getSignedInUsers().contains("alice"));
    }

    @Test
    public void badPasswordIsRefusedByTheRepository() throws Exception {
        try {
            authMgr.logIn(whoami, "Search", "inst", "alice", "wrong", true);
            fail("a bad password must not log in");
        } catch (RepositoryProviderException e) {
            // A wrong password against the repository surfaces as RepositoryProviderException
            // typed UNAUTHORIZED.
            assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getExceptionType());
        }
    }

    @Test
    public void centralLoginAsksTheConfiguredIdentityService() throws Exception {
        // A Central login passes null for the repository URL and relies on this configured
        // identity service URL, which here is pointed at the server's whoami address.
        EIAppsConfigurationManager.getInstance().getConfiguration().getProperties()
                .setProperty(EIAppsPropertyKeys.IDENTITY_SERVICE_URL.name(), whoami);
        String sesID = authMgr.logIn(null, "Central", "inst", "bruno", "bruno-pw", true);
        assertEquals("bruno", authMgr.getUsername(sesID));
        try {
            authMgr.logIn(null, "Central", "inst", "bruno", "wrong", true);
            fail("a bad password must not log in");
        } catch (IdentityServiceException e) {
            assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getExceptionType());
        }
    }

    @Test
    public void anonymousSessionHasNoUserAndIsKeptWhileValid() {
        String sesID = authMgr.logIn();
        assertTrue(authMgr.isValid(sesID, false));
        assertNull(authMgr.getUsername(sesID));
        assertNull(authMgr.getUserId(sesID));
        // logIn with a live session id returns that id, while an id the manager does not know gets
        // a fresh one.
        assertEquals(sesID, authMgr.logIn(sesID));
        assertNotEquals("unknown", authMgr.logIn("unknown"));
    }

    @Test
    public void systemUserLoginKeepsAnExistingSessionId() throws Exception {
        String sesID = authMgr.logIn();
        // With an existing session id passed in, the system user login keeps that id and attaches
        // the user to it.
        assertEquals(sesID, authMgr.logIn(whoami, "Tiered", sesID, "inst", "search", "search-pw", true));
        assertEquals("search", authMgr.getUsername(sesID));
        assertEquals(repository.getBaseUrl() + "i/user-search", authMgr.getUserId(sesID));
    }

    @Test
    public void unknownOrUnusedSessionsAreInvalid() {
        assertFalse(authMgr.isValid(null, false));
        assertFalse(authMgr.isValid("unknown", false));

        String touched = authMgr.logIn();
        String idle = authMgr.logIn();
        // If the timeout is T, then touched is checked and refreshed at 2T/3, and at 4T/3 it is
        // only 2T/3 past that touch, so it is still valid; idle is 4T/3 past creation, so it has
        // expired.
        Duration twoThirds = Duration.ofMillis(AuthenticationManager.SESSION_TIMEOUT_MILLIS * 2 / 3);
        authMgr.clock = Clock.offset(Clock.systemUTC(), twoThirds);
        assertTrue(authMgr.isValid(touched, true));
        authMgr.clock = Clock.offset(Clock.systemUTC(), twoThirds.multipliedBy(2));
        assertTrue(authMgr.isValid(touched, false));
        assertFalse(authMgr.isValid(idle, false));
        // An expired id is not reused; logIn gives out a new one.
        assertNotEquals(idle, authMgr.logIn(idle));
    }
}
