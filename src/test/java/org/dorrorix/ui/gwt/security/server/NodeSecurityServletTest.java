/*
 * Runs the institution-mode security servlet against a RepositoryStandIn, using a copy of the
 * shipped local node file rewritten to that server's port. Each test builds a fresh app with a
 * login-required flag and a system user and password, then fills the institution search UI config
 * from the LocalNodeInterface bean. The tests cover the single local institution, login checked at
 * the repository, login as the system user, and anonymous login.
 */
package org.dorrorix.ui.gwt.security.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dorrorix.ModeWebApp;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIEntity;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.dorrorix.services.uiconfig.SearchUIConfigManager;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The node's security service as institution-web.xml maps it, its local repository the stand-in. */
public class NodeSecurityServletTest {

    /**
     * The repository and the rewritten file live for the whole class; each test sets app and
     * closes it in close.
     */
    private static RepositoryStandIn repository;
    private static Path localNodeFile;
    private ModeWebApp app;

    @BeforeClass
    public static void startRepository() throws Exception {
        repository = RepositoryStandIn.start(0);
        // The shipped local node, its repository moved to the stand-in's port
        try (InputStream in = NodeSecurityServletTest.class.getResourceAsStream("/local-node.xml")) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The temp file is deleted in stopRepository after the repository stops.
            localNodeFile = Files.createTempFile("local-node", ".xml");
            Files.writeString(localNodeFile, xml.replace("http://127.0.0.1:8090/", repository.getBaseUrl()));
        }
    }

    @AfterClass
    public static void stopRepository() throws Exception {
        repository.stop();
        Files.delete(localNodeFile);
    }

    @After
    public void close() {
        app.close();
        // Shuts down the AuthenticationManager singleton so no session survives into the next
        // test.
        AuthenticationManager.getInstance().shutdown();
    }

    private NodeSecurityServlet servlet(String requiresLogin, String systemUser, String systemPw) throws Exception {
        // Tests pass empty strings when they want no system user; with login not required, that
        // leaves the login anonymous.
        app = new ModeWebApp("institution", Map.of(EIAppsPropertyKeys.LOCAL_NODE_FILE, localNodeFile.toString(),
                EIAppsPropertyKeys.SEARCH_REQUIRES_LOGIN, requiresLogin,
                EIAppsPropertyKeys.SEARCH_SYSTEM_USER, systemUser, EIAppsPropertyKeys.SEARCH_SYSTEM_PASSWORD, systemPw));
        // as SearchAppConfig does at start
        SearchUIConfigManager.initializeInstitutionUI(app.getSpringContext().getBean(LocalNodeInterface.class));
        return (NodeSecurityServlet) app.servlet("/search/security");
    }

    @Test
    public void institutionsAreTheLocalOne() throws Exception {
        // Only the local node's institution is listed, with its URI on the server's port.
        List<EIEntity> institutions = servlet("false", "", "").getInstitutions();
        assertEquals(1, institutions.size());
        assertEquals(repository.getBaseUrl() + "i/north", institutions.get(0).getURI().toString());
        assertEquals("North Research Institute", institutions.get(0).getLabel());
    }

    @Test
    public void requiredLoginChecksThePasswordAtTheRepository() throws Exception {
        NodeSecurityServlet security = servlet("true", "", "");
        String inst = repository.getBaseUrl() + "i/north";
        try {
            // Node mode reports a wrong password as BAD_LOGIN.
            security.logIn(inst, "alice", "wrong");
            fail("a bad password must not log in");
        } catch (ExternalServiceException e) {
            assertEquals(ExternalServiceExceptionType.BAD_LOGIN, e.getExceptionType());
        }
        // With login required, an id never issued has no session, the reverse of the no-login
        // cases.
        assertFalse(security.hasSession("unknown"));

        String sesID = security.logIn(inst, "alice", "alice-pw");
        assertTrue(security.hasSession(sesID));
        assertEquals("alice", security.getUsername(sesID));
        // The user URI comes from the repository at the server's base URL.
        assertEquals(repository.getBaseUrl() + "i/person-alice", security.getUserURI(sesID));

        security.logOut(sesID);
        assertFalse(security.hasSession(sesID));
        // logOut also signs the user out at the repository, not only locally.
        assertFalse(repository.getSignedInUsers().contains("alice"));
    }

    @Test
    public void withoutRequiredLoginTheSystemUserLogsIn() throws Exception {
        NodeSecurityServlet security = servlet("false", "search", "search-pw");
        // The caller's name and password are ignored; the configured system user signs in at the
        // repository in their place.
        String sesID = security.logIn("inst", "alice", "ignored");
        assertEquals("search", security.getUsername(sesID));
        // Login is not required, so any id passes hasSession.
        assertTrue(security.hasSession("unknown"));
        assertTrue(repository.getSignedInUsers().contains("search"));
        security.logOut(sesID);
        // Logging out ends the system user's sign-in at the repository.
        assertFalse(repository.getSignedInUsers().contains("search"));
    }

    @Test
    public void otherwiseTheLoginIsAnonymous() throws Exception {
        NodeSecurityServlet security = servlet("false", "", "");
        // No system user is configured, so even a correct password yields a session with neither a
        // user name nor a user URI.
        String sesID = security.logIn("inst", "alice", "alice-pw");
        assertNull(security.getUsername(sesID));
        assertNull(security.getUserURI(sesID));
        // The four-argument logIn, given an existing session id, returns that same id.
        assertEquals(sesID, security.logIn("inst", sesID, null, null));
        assertTrue(AuthenticationManager.getInstance().isValid(sesID, false));
        security.logOut(sesID);
        // After logOut, AuthenticationManager no longer holds the anonymous session.
        assertFalse(AuthenticationManager.getInstance().isValid(sesID, false));
    }
}
