/*
 * Runs the central-mode security servlet against a RepositoryStandIn that serves as its identity
 * service. Each test builds a fresh app with its own login-required flag, then fills the central
 * search UI config from the registry bean before taking the servlet. After each test the app is
 * closed and the AuthenticationManager singleton is shut down.
 */
package org.dorrorix.ui.gwt.security.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.dorrorix.ModeWebApp;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIEntity;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.nodeinfo.NodeRegistryInterface;
import org.dorrorix.services.uiconfig.SearchUIConfigManager;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The central security service as central-web.xml maps it, its identity service the stand-in. */
public class CentralSecurityServletTest {

    /**
     * The identity service lives for the whole class, while each test builds and closes its own
     * app.
     */
    private static RepositoryStandIn identityService;
    private ModeWebApp app;

    @BeforeClass
    public static void startIdentityService() throws Exception {
        identityService = RepositoryStandIn.start(0);
    }

    @AfterClass
    public static void stopIdentityService() {
        identityService.stop();
    }

    @After
    public void close() {
        app.close();
        // AuthenticationManager is a process-wide singleton, so shutting it down keeps one test's
        // sessions from reaching the next.
        AuthenticationManager.getInstance().shutdown();
    }

    private CentralSecurityServlet servlet(String requiresLogin) throws Exception {
        // The servlet reaches the identity service at the server's base URL plus
        // "repository/whoami".
        app = new ModeWebApp("central", Map.of(EIAppsPropertyKeys.SEARCH_REQUIRES_LOGIN, requiresLogin,
                EIAppsPropertyKeys.IDENTITY_SERVICE_URL, identityService.getBaseUrl() + "repository/whoami"));
        // as SearchAppConfig does at start
        SearchUIConfigManager.initializeCentralUI(app.getSpringContext().getBean(NodeRegistryInterface.class));
        return (CentralSecurityServlet) app.servlet("/search/security");
    }

    @Test
    public void institutionsComeFromTheRegistry() throws Exception {
        // No registry file is passed here, so the institution's URI keeps port 8090 rather than
        // the server's port.
        assertTrue(servlet("false").getInstitutions().contains(
                EIEntity.create("http://127.0.0.1:8090/i/north", "North Research Institute")));
    }

    @Test
    public void requiredLoginAsksTheIdentityService() throws Exception {
        CentralSecurityServlet security = servlet("true");
        try {
            // Central mode reports a bad password as UNAUTHORIZED, where the node servlet reports
            // BAD_LOGIN.
            security.logIn("http://127.0.0.1:8090/i/north", "bruno", "wrong");
            fail("a bad password must not log in");
        } catch (ExternalServiceException e) {
            assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getExceptionType());
        }
        String sesID = security.logIn("http://127.0.0.1:8090/i/north", "bruno", "bruno-pw");
        assertTrue(security.hasSession(sesID));
        assertEquals("bruno", security.getUsername(sesID));
        // The user URI comes from the identity service, so it carries that server's base URL.
        assertEquals(identityService.getBaseUrl() + "i/person-bruno", security.getUserURI(sesID));
        security.logOut(sesID);
        assertFalse(security.hasSession(sesID));
    }

    @Test
    public void withoutRequiredLoginTheLoginIsAnonymous() throws Exception {
        CentralSecurityServlet security = servlet("false");
        // With login not required, a non-URI institution and a wrong password still return a
        // session id, but no user name.
        String sesID = security.logIn("inst", "bruno", "wrong");
        assertNull(security.getUsername(sesID));
        // Without required login, even an id never issued counts as a session.
        assertTrue(security.hasSession("unknown"));
        // The anonymous session is registered in AuthenticationManager until logOut removes it.
        assertTrue(AuthenticationManager.getInstance().isValid(sesID, false));
        security.logOut(sesID);
        assertFalse(AuthenticationManager.getInstance().isValid(sesID, false));
    }
}
