/*
 * Runs the central mode's admin servlet in-process against Spring mock requests, with one
 * ModeContext, listener and servlet shared by every test. start attaches a harvest listener
 * through a BeanPostProcessor. The listener holds the harvest at start until release is counted
 * down, so one test can meet a harvest in progress. stop releases the harvest before closing the
 * context. post builds a POST to /admin/<path> with the given session and name/value parameters
 * and returns the servlet's response; the tests read its forward or redirect target and the
 * session's message attributes. Nothing resets the shared registry between tests.
 */
package org.dorrorix.central.noderegistry.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpSession;

import org.dorrorix.central.server.CentralContextListener;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.model.EIEntity;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.HarvestListener;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.ui.gwt.search.server.CentralSearchServlet;
import org.dorrorix.ui.gwt.search.server.ModeContext;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Central mode: the registry's nodes harvested, the search service, and the registry admin pages. */
public class AdminServletTest {

    private static final String LOGIN = "/admin-jsp/node-registry-login.jsp";
    private static final String NEW_NODE = "/admin-jsp/newNode.jsp";
    private static final String FRONT = "/admin-jsp/editConfigs.jsp";
    /**
     * Counted down when a harvest reaches the hold listener; starting at one, only the first
     * harvest changes it.
     */
    private static final CountDownLatch harvesting = new CountDownLatch(1);
    /**
     * The hold listener waits on this; once it is zero, every later harvest passes straight
     * through.
     */
    private static final CountDownLatch release = new CountDownLatch(1);
    private static ModeContext ctx;
    private static CentralContextListener listener = new CentralContextListener();
    private static AdminServlet admin;

    @BeforeClass
    public static void start() throws Exception {
        // holds the harvest at start until the test lets it go
        final HarvestListener hold = (source, resources) -> {
            // Tells the harvest test that a harvest is running before it asks for a manual one.
            harvesting.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the harvesting thread can still see it after its
                // wait is cut short.
                Thread.currentThread().interrupt();
            }
        };
        ctx = new ModeContext("central", new BeanPostProcessor() {
            public Object postProcessBeforeInitialization(Object bean, String name) {
                // The listener is added before the harvester bean is initialised, so it is in
                // place for the harvest run at start.
                if (bean instanceof AsyncPollingDataHarvester) {
                    ((AsyncPollingDataHarvester) bean).addHarvestListener(hold);
                }
                return bean;
            }
        });
        listener.contextInitialized(ctx.event());
        admin = ctx.servlet(new AdminServlet());
    }

    @AfterClass
    public static void stop() throws Exception {
        // If the harvest test did not run, the harvest at start is still held; counting down here
        // frees it, and does nothing when the count is already zero.
        release.countDown();
        ctx.close(listener);
    }

    private static MockHttpServletResponse post(HttpSession session, String path, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(ctx.servletContext, "POST", "/admin/" + path);
        // A null path leaves pathInfo null, which is the case postWithoutPathShowsTheLoginPage
        // covers.
        request.setPathInfo(path == null ? null : "/" + path);
        request.setSession(session);
        // params alternate names and values; an odd count throws when it reaches the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        admin.service(request, response);
        return response;
    }

    private static MockHttpSession loggedIn() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // A successful login redirects to the front page; asserting that here makes every caller
        // fail at once if logging in breaks.
        assertEquals(FRONT, post(session, "login", "username", "admin", "password", "admin").getRedirectedUrl());
        return session;
    }

    @Test
    public void harvestsTheGoodNodesAndRefusesAManualHarvestDuringOne() throws Exception {
        MockHttpSession session = loggedIn();
        // Blocks until the harvest at start reaches the hold listener, so the manual harvest below
        // finds a harvest in progress.
        harvesting.await();
        post(session, "harvest");
        assertEquals("Harvesting is already in progress -- please try later.", session.getAttribute("message"));
        release.countDown();
        // With the hold released, runs a harvest directly on the data harvester before asking the
        // servlet for a manual one.
        ctx.spring.getBean(AsyncPollingDataHarvester.class).getDataHarvester().harvest();
        assertEquals(FRONT, post(session, "harvest").getRedirectedUrl());
        assertTrue(((String) session.getAttribute("message")).startsWith("Manual harvest successfully completed at"));

        CentralSearchServlet search = ctx.servlet(new CentralSearchServlet());
        String token = AuthenticationManager.getInstance().logIn();
        SearchResult found = search.search(token, new SearchRequest(new SearchRequest.Term("microscope")))
                .getResultSet().getResults().get(0);
        assertEquals("North Research Institute", found.getInstitution().getLabel());
        // Only the south institution's entity, with an empty label, is reported as failed, while
        // the north one was harvested and found above.
        assertEquals(Arrays.asList(EIEntity.create("http://127.0.0.1:1/i/south", "")),
                search.getFailedHarvesterInstitutions());
        assertEquals("http://127.0.0.1:8093/i/", search.getGlobalNamespace());
        assertEquals("STATUS_OK", search.getNodeStatusForInstance(found.getEntity().getURI()));
    }

    @Test
    public void logsInAndOut() throws Exception {
        MockHttpSession session = new MockHttpSession();
        assertEquals(LOGIN, post(session, "login", "username", "admin", "password", "wrong").getForwardedUrl());
        assertEquals("Login attempt failed: try again.", session.getAttribute("message"));
        assertEquals(Boolean.FALSE, session.getAttribute("isLoggedIn"));

        session = loggedIn();
        assertEquals(Boolean.TRUE, session.getAttribute("isLoggedIn"));
        assertEquals(LOGIN, post(session, "logout").getForwardedUrl());
        assertTrue(session.isInvalid());

        // Removes the administrator user key and writes the configuration back, so the servlet
        // sees no administrator login.
        Properties unconfigured = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration().getProperties();
        Object user = unconfigured.remove("ADMIN_USER_CONF_KEY");
        ctx.writeConfig(unconfigured);
        session = new MockHttpSession();
        assertEquals(LOGIN, post(session, "login", "username", "admin", "password", "admin").getForwardedUrl());
        assertEquals("Node-registry is not configured with administrator login.", session.getAttribute("message"));
        // Puts the key back and rewrites the configuration, so later logins in the shared context
        // succeed.
        unconfigured.put("ADMIN_USER_CONF_KEY", user);
        ctx.writeConfig(unconfigured);
    }

    @Test
    public void addsAndEditsNodes() throws Exception {
        MockHttpSession session = loggedIn();
        String[] node = {"url", "http://127.0.0.1:9/", "label", "West Lab", "namespace", "http://127.0.0.1:9/i/",
            "uri", "http://127.0.0.1:9/i/west", "graphUri", "", "logoSrc", "", "groupDisplayName", " "};
        assertEquals(NEW_NODE, post(session, "newNode", with(node, "url", "")).getForwardedUrl());
        assertEquals("Node's URL may not be empty.", session.getAttribute("urlMessage"));
        post(session, "newNode", with(node, "url", "no url"));
        assertEquals("Node's URL, \"no url\", is not correctly formed", session.getAttribute("urlMessage"));
        // Two fields are empty at once, and each gets its own message attribute.
        post(session, "newNode", with(with(node, "label", ""), "namespace", ""));
        assertEquals("Node's label must be set.", session.getAttribute("labelMessage"));
        assertEquals("Node's namespace must be set.", session.getAttribute("namespaceMessage"));
        // Reuses the institution URI of the registry's existing north node, which the servlet
        // refuses as a duplicate.
        post(session, "newNode", with(node, "uri", ctx.repository.getBaseUrl() + "i/north"));
        assertTrue(((String) session.getAttribute("uriMessage")).startsWith("Institution cannot have duplicate URI"));

        assertEquals(FRONT, post(session, "newNode", node).getRedirectedUrl());
        assertEquals("New node, http://127.0.0.1:9/, added.", session.getAttribute("message"));
        NodeRegistryService registry = NodeRegistryService.getInstance();
        assertEquals("West Lab", registry.getNodeConfig("http://127.0.0.1:9/").getInstitutions().get(0).getLabel());

        String[] edit = {"nodeUrl", "http://127.0.0.1:9/", "label", "West Lab", "namespace", "http://127.0.0.1:9/i/",
            "uri", "http://127.0.0.1:9/i/west", "graphUri", "", "logoSrc", "", "groupDisplayName", "West Group",
            "removeNode", "on"};
        // With removeNode on, the node goes out of service, and the group name given in the same
        // edit is saved.
        assertEquals(FRONT, post(session, "updateNode", edit).getRedirectedUrl());
        assertEquals(NodeStatus.STATUS_OUT_OF_SERVICE, registry.getNodeConfig("http://127.0.0.1:9/").getNodeStatus());
        assertTrue(registry.getInstitutionGroupConfigs().toString(), registry.getInstitutionGroupConfigs().stream()
                .anyMatch(g -> g.getDisplayName().equals("West Group")));
        // removeNode off alone leaves the node out of service; only restoreNode on brings its
        // status back to unknown.
        post(session, "updateNode", with(edit, "removeNode", "off"));
        assertEquals(NodeStatus.STATUS_OUT_OF_SERVICE, registry.getNodeConfig("http://127.0.0.1:9/").getNodeStatus());
        post(session, "updateNode", with(with(edit, "removeNode", "off"), "restoreNode", "on"));
        assertEquals(NodeStatus.STATUS_UNKNOWN, registry.getNodeConfig("http://127.0.0.1:9/").getNodeStatus());
    }

    @Test
    public void renewsTheSessionIdAtLogin() throws Exception {
        MockHttpSession session = new MockHttpSession();
        String id = session.getId();
        post(session, "login", "username", "admin", "password", "admin");
        // The same session object is checked before and after, so its id must change at login.
        assertNotEquals(id, session.getId());
    }

    @Test
    public void postWithoutPathShowsTheLoginPage() throws Exception {
        assertEquals(LOGIN, post(loggedIn(), null).getForwardedUrl());
    }

    @Test
    public void editOfANodeNotInTheRegistryShowsTheEditPage() throws Exception {
        MockHttpSession session = loggedIn();
        assertEquals("/admin-jsp/editNode.jsp", post(session, "updateNode", "nodeUrl", "http://127.0.0.1:7/",
                "label", "Lab", "namespace", "http://127.0.0.1:7/i/", "uri", "http://127.0.0.1:7/i/lab",
                "graphUri", "", "groupDisplayName", "").getForwardedUrl());
        assertEquals("Node's url was not found in registry: http://127.0.0.1:7/", session.getAttribute("urlMessage"));
    }

    @Test
    public void refusedNewNodeSavesNoGroup() throws Exception {
        // Refused because the label is empty; the group named in the same request must not be
        // saved either.
        post(loggedIn(), "newNode", "url", "http://127.0.0.1:6/", "label", "", "namespace", "http://127.0.0.1:6/i/",
                "uri", "http://127.0.0.1:6/i/lab", "graphUri", "", "groupDisplayName", "Lost Group");
        assertTrue(NodeRegistryService.getInstance().getInstitutionGroupConfigs().stream()
                .noneMatch(g -> g.getDisplayName().equals("Lost Group")));
    }

    @Test
    public void newNodeOfARegisteredUrlIsRefused() throws Exception {
        String url = ctx.repository.getBaseUrl();
        assertEquals(NEW_NODE, post(loggedIn(), "newNode", "url", url, "label", "Other", "namespace", url + "o/",
                "uri", url + "o/lab", "graphUri", "", "groupDisplayName", "").getForwardedUrl());
        // The node at the repository's base URL keeps its original north institution after the
        // refused add.
        assertEquals(url + "i/north", NodeRegistryService.getInstance().getNodeConfig(url).getInstitutions().get(0)
                .getInstitutionURI().toString());
    }

    /** The parameters with one value replaced, or added at the end. */
    private static String[] with(String[] params, String name, String value) {
        // Sized for an appended pair, and replaced by a same-size clone when the name is found.
        // Example: with({"url","a"}, "url","b") gives {"url","b"}, and with({"url","a"},
        // "label","x") gives {"url","a","label","x"}.
        String[] copy = Arrays.copyOf(params, params.length + 2);
        for (int i = 0; i < params.length; i += 2) {
            // Only names at even positions are compared, and only the first match is replaced.
            if (params[i].equals(name)) {
                copy = params.clone();
                copy[i + 1] = value;
                return copy;
            }
        }
        copy[params.length] = name;
        copy[params.length + 1] = value;
        return copy;
    }
}
