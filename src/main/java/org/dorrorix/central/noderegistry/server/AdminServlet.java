/*
 * Serves the node-registry admin pages. A GET shows the login page or the configuration page,
 * depending on a login flag in the session. A POST handles a login, a logout, a manual harvest, a
 * new node or an edit of an existing node. init takes the ontology model and the harvester from
 * the Spring web context, and servlet start fails if NodeRegistryService cannot load. Every GET
 * and POST first sets version and site attributes through setRequestAttributes. Results and form
 * errors go into session message attributes. Each outcome either forwards to a JSP or redirects
 * within the context path.
 */
package org.dorrorix.central.noderegistry.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.common.util.nodeinfo.SparqlerStatus;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.about.AboutSearchService;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.dorrorix.utilities.EIFileException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AdminServlet extends HttpServlet {

    private static final Log log = LogFactory.getLog(AdminServlet.class);
    /**
     * Both flags are read once when the class loads, so a later change of log level does not
     * change which guarded debug or trace calls run.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    private static final boolean TRACE = log.isTraceEnabled();
    private static final String ADMIN_NEW_NODE_JSP =
            "/admin-jsp/newNode.jsp";
    private static final String ADMIN_EDIT_NODE_JSP =
            "/admin-jsp/editNode.jsp";
    private static final String ADMIN_FRONT_PAGE_JSP =
            "/admin-jsp/editConfigs.jsp";
    private static final String ADMIN_LOGIN_PAGE =
            "/admin-jsp/node-registry-login.jsp";
    private static final long serialVersionUID = 5248452366429097590L;
    /**
     * Session attribute holding a Boolean login flag. doGet and doPost treat an absent value the
     * same as false.
     */
    public static String IS_LOGGED_IN_ATTRIBUTE = "isLoggedIn";
    public static String MESSAGE = "message";    // General message
    public static String URL_MESSAGE = "urlMessage";   // Node url message
    public static String URI_MESSAGE = "uriMessage";    // Institution URI message
    public static String LABEL_MESSAGE = "labelMessage";   // Node label message
    public static String NAMESPACE_MESSAGE = "namespaceMessage";   // Node and Institution namespace message default institution
    /**
     * Used both as the request parameter naming the node being edited and as the session attribute
     * where doPostEdit stores that value.
     */
    public static String NODE_URL = "nodeUrl";
    /**
     * Session attribute that doPostNew reads as its starting node. It is replaced by a freshly
     * built node whenever the submitted URL passes validation.
     */
    public static String NEW_NODE_CONFIG = "newNodeConfig";
    /**
     * The path markers are matched with contains() on the path info, so any path holding the word
     * matches. The order of the checks in doPost decides which one wins.
     */
    private static final String PATH_UPDATE_NODE = "updateNode";
    private static final String PATH_NEW_NODE = "newNode";
    private static final String PATH_LOGOUT = "logout";
    /**
     * These three fields are set once in init and then shared by every request thread.
     */
    private EIOntModel eiCoreOntModel;
    private AboutSearchService aboutSearch;
    private AsyncPollingDataHarvester harvester;

    @Override
    public void init() throws ServletException {
        ServletContext context = getServletConfig().getServletContext();
        // Spring's required-context lookup throws if no root web application context was
        // registered, so init cannot continue with a null context.
        WebApplicationContext springContext = WebApplicationContextUtils.getRequiredWebApplicationContext(context);
        eiCoreOntModel = springContext.getBean(EIOntModel.class);
        aboutSearch = new AboutSearchService();

        try {
            // The returned instance is not kept; the call only makes the registry load now, so a
            // broken registry stops servlet start instead of the first POST. doPost fetches the
            // instance again on each request.
            NodeRegistryService.getInstance();
            if (DEBUG) {
                log.debug("NodeRegistryService successfully initialized.");
            }
        } catch (EIFileException | JAXBException e1) {
            log.error("Could not initialize the NodeRegistryService", e1);
            // Wrapping in ServletException makes the container treat this servlet as failed to
            // initialize.
            throw new ServletException("Problem initializing the NodeRegistryService", e1);
        }


        harvester = springContext.getBean(AsyncPollingDataHarvester.class);
        log.info("Have harvester: " + harvester);
    }

    /**
     * Handles an HTTP GET request.
     *
     * @param request  an HttpServletRequest instance
     * @param response an HttpServletResponse instance
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    public void doGet(
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        if (DEBUG) {
            log.debug("doGet()");
        }
        // Starts as false, so a session without the flag is shown the login page.
        boolean isLoggedIn = false;
        // TODO: set these request attributes only if not set
        setRequestAttributes(request);

        // getSession(true) creates a session on a first visit, so the flag can be stored there
        // later by doLogin.
        if (request.getSession(true).getAttribute(IS_LOGGED_IN_ATTRIBUTE) != null) {
            isLoggedIn = ((Boolean) request.getSession(true).getAttribute(IS_LOGGED_IN_ATTRIBUTE)).booleanValue();
        }

        // A request that is not logged in is forwarded to the login page and returns before the
        // configuration page is considered.
        if (!isLoggedIn) {
            RequestDispatcher dispatcher = request.getRequestDispatcher(ADMIN_LOGIN_PAGE);
            if (dispatcher != null) {
                if (DEBUG) {
                    log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
                }
                dispatcher.forward(request, response);
                return;
            }
        }

        // Logged-in requests reach the configuration page; a missing dispatcher here is reported
        // as a ServletException.
        RequestDispatcher dispatcher = request.getRequestDispatcher(ADMIN_FRONT_PAGE_JSP);
        if (dispatcher != null) {
            if (DEBUG) {
                log.debug("dispatch to " + ADMIN_FRONT_PAGE_JSP);
            }
            dispatcher.forward(request, response);
            return;
        } else {
            throw new ServletException("Failed to get dispatcher - is null");
        }

    }

    /**
     * Handles an HTTP POST request.
     *
     * @param request  an HttpServletRequest instance
     * @param response an HttpServletResponse instance
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    public void doPost(
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {


        if (DEBUG) {
            log.debug("doPost()!");
            log.debug("isLoggedIn attribute is: " + request.getSession(true).getAttribute(IS_LOGGED_IN_ATTRIBUTE));
        }

        // TODO: set these request attributes only if not set
        setRequestAttributes(request);
        // If not logged in, handle the request as a login attempt
        if ((request.getSession(true).getAttribute(IS_LOGGED_IN_ATTRIBUTE) == null) || (((Boolean) request.getSession().getAttribute(IS_LOGGED_IN_ATTRIBUTE)).booleanValue() == false)) {
            // Any POST from a session without a true flag is handled as a login attempt, whatever
            // its path, so even a logout or harvest path goes through doLogin first.
            doLogin(request, response);
            return;
        }

        // already logged in
        if ((request.getPathInfo() != null) && (request.getPathInfo().contains(PATH_LOGOUT))) {
            // Invalidating the session drops the login flag and all messages, and the login page
            // is then forwarded on the same request.
            if (DEBUG) {
                log.debug("Logout....");
            }
            request.getSession().invalidate();
            RequestDispatcher dispatcher = request.getRequestDispatcher(ADMIN_LOGIN_PAGE);
            if (dispatcher != null) {
                if (DEBUG) {
                    log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
                }
                dispatcher.forward(request, response);
                return;
            }
        }


        // The configuration is read on every POST that passes the logout check.
        EIAppsConfiguration config = getEIAppsConfiguration();
        boolean isDevMode = false;
        // Manual harvesting is off unless the key is present and set to true; a missing key leaves
        // it disabled.
        if (config.containsPropertyKey(EIAppsPropertyKeys.MANUAL_HARVEST_ENABLED)) {
            isDevMode = config.getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.MANUAL_HARVEST_ENABLED).booleanValue();
        }

        // Harvest requests end here with a redirect and never reach the node handling below.
        if ((request.getPathInfo() != null) && (request.getPathInfo().contains("harvest"))) {

            if (DEBUG) {
                log.debug("dispatch to " + ADMIN_FRONT_PAGE_JSP);
            }

            // When manual harvest is disabled, no message is set and the user is only redirected
            // back.
            if (isDevMode) {
                if (harvester != null) {
                    log.info("***** about to perform manual harvest *****");
                    try {
                        // don't allow concurrent harvests
                        if (harvester.isConfigStarted()) {
                            // isConfigStarted is checked before starting, so a harvest already
                            // running is reported instead of being started a second time.
                            request.getSession(true).setAttribute(MESSAGE, "Harvesting is already in progress -- please try later.");
                        } else {
                            harvester.getDataHarvester().harvest();
                            // The success message and timestamp are set only after harvest()
                            // returns without throwing.
                            request.getSession(true).setAttribute(MESSAGE, "Manual harvest successfully completed at: " + new Date());
                        }
                    } catch (ExecutionException e) {
                        log.warn("***** Uh oh... ****", e);
                        // Only ExecutionException is caught here; the user sees its message on the
                        // next page.
                        request.getSession(true).setAttribute(MESSAGE, "Manual harvest failed. Exception message: " + e.getMessage());
                    }
                } else {
                    log.warn("****** multiHarvester is null -- cannot manual harvest ******");
                    request.getSession(true).setAttribute(MESSAGE, "Manual harvest failed. Harvester class is null!");
                }
            }
            // A redirect starts a new request, so the outcome is passed through the session
            // MESSAGE attribute rather than as a request attribute.
            sendRedirect(request, response, ADMIN_FRONT_PAGE_JSP);
            return;
        }


        NodeRegistryService reg = null;

        try {
            // Fetched again on each node POST. Failure to load ends the request with a
            // ServletException rather than an error page.
            reg = NodeRegistryService.getInstance();
        } catch (EIFileException | JAXBException e2) {
            throw new ServletException("Failed to get node-registry data", e2);
        }


        // newNode is tested before updateNode. Any other path falls to doLogin: for a logged-in
        // user posting without username and password, that simply forwards to the login page while
        // the session flag stays true.
        if ((request.getPathInfo() != null) && (request.getPathInfo().contains(PATH_NEW_NODE))) {
            doPostNew(reg, request, response);
        } else if ((request.getPathInfo() != null) && (request.getPathInfo().contains(PATH_UPDATE_NODE))) {
            doPostEdit(reg, request, response);
        } else {
            doLogin(request, response);
        }

    }

    /**
     * Checks the submitted administrator credentials and forwards to the login page
     * or redirects to the configuration page.
     *
     * @param request  an HttpServletRequest instance
     * @param response an HttpServletResponse instance
     */
    public void doLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (DEBUG) {
            log.debug("doLogin()");
        }

        // get parameters should contain node-registry administration username and password to update the configuration files

        if ((request.getParameter("username") == null) || (request.getParameter("password") == null)) {
            // If either credential parameter is absent, the login page is shown with no message
            // and the session is left unchanged.
            RequestDispatcher dispatcher = request.getRequestDispatcher(ADMIN_LOGIN_PAGE);
            if (dispatcher != null) {
                if (DEBUG) {
                    log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
                }
                dispatcher.forward(request, response);
                return;
            }
            return;
        }

        if (DEBUG) {
            log.debug("have parameters");
        }
        EIAppsConfiguration conf = this.getEIAppsConfiguration();

        String username = request.getParameter("username");
        String password = request.getParameter("password");

        // The expected credentials come from the application configuration on each attempt, so no
        // credentials are cached in this servlet.
        String realUname = conf.getConfigurationProperty(EIAppsPropertyKeys.ADMIN_USER_CONF_KEY);
        String realPw = conf.getConfigurationProperty(EIAppsPropertyKeys.ADMIN_PASSWORD_CONF_KEY);

        // A null or empty configured username or password means no administrator login is
        // configured. The user is then marked logged out and told so.
        if ((realUname == null) || (realUname.length() == 0) ||
                (realPw == null) || (realPw.length() == 0)) {
            if (DEBUG) {
                log.debug("Not configured with node-registry administrator login");
            }
            request.getSession(true).setAttribute(IS_LOGGED_IN_ATTRIBUTE, new Boolean(false));
            request.getSession(true).setAttribute(MESSAGE, "Node-registry is not configured with administrator login.");
            RequestDispatcher dispatcher = request.getRequestDispatcher(ADMIN_LOGIN_PAGE);
            if (dispatcher != null) {
                if (DEBUG) {
                    log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
                }
                dispatcher.forward(request, response);
                return;
            }
        }


        // Both values must match exactly; String.equals is case-sensitive, and no trimming is
        // done.
        if ((realUname.equals(username)) && (realPw.equals(password))) {
            if (DEBUG) {
                log.debug("credentials accepted");
            }
            // A new session id for the logged-in session; the session keeps its attributes.
            request.changeSessionId();
            // The flag is stored after the session id change, on the same session, which keeps its
            // other attributes.
            request.getSession(true).setAttribute(IS_LOGGED_IN_ATTRIBUTE, new Boolean(true));
            if (DEBUG) {
                log.debug("isLoggedIn attribute is: " + request.getSession(true).getAttribute(IS_LOGGED_IN_ATTRIBUTE));
            }
            RequestDispatcher dispatcher = request.getRequestDispatcher(ADMIN_FRONT_PAGE_JSP);
            if (dispatcher != null) {
                if (DEBUG) {
                    log.debug("dispatch to " + ADMIN_FRONT_PAGE_JSP);
                    log.debug("isLoggedIn attribute is: " + request.getSession(true).getAttribute(IS_LOGGED_IN_ATTRIBUTE));
                }
                // Redirecting rather than forwarding leaves the browser on a GET of the
                // configuration page, so a reload does not resend the credentials.
                sendRedirect(request, response, ADMIN_FRONT_PAGE_JSP);
                return;
            }
        } else {
            if (DEBUG) {
                log.debug("credentials rejected");
            }
            // A rejected attempt sets the flag to false explicitly, ending any earlier logged-in
            // state for this session.
            request.getSession(true).setAttribute(IS_LOGGED_IN_ATTRIBUTE, new Boolean(false));
            request.getSession(true).setAttribute(MESSAGE, "Login attempt failed: try again.");
            RequestDispatcher dispatcher = request.getRequestDispatcher(ADMIN_LOGIN_PAGE);
            if (dispatcher != null) {
                if (DEBUG) {
                    log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
                }
                dispatcher.forward(request, response);
                return;
            }
        }
    }


    /**
     * Validates the submitted data and adds a new node to the registry.
     *
     * @param request an HttpServletRequest instance
     */
    private void doPostNew(
            NodeRegistryService nodeRegistryService,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        if (DEBUG) {
            log.debug("doPostNew()!");
        }

        NodeConfig node = null;
        InstitutionConfig institution = null;

        // nextPage starts on the configuration page, and every failed check switches it to the
        // new-node page. The == tests below work because nextPage is only ever assigned one of
        // these two constants.
        String nextPage = ADMIN_FRONT_PAGE_JSP;
        String urlMessage = null;
        String succeedMessage = null;

        try {

            // If the URL checks fail, this session value stays as node; it is only replaced when
            // urlMessage is still null.
            node = (NodeConfig) request.getSession(true).getAttribute(
                    NEW_NODE_CONFIG);

            // url
            String nodeUrl = request.getParameter("url");
            if (DEBUG) {
                log.debug("nodeUrl = " + nodeUrl);
            }

            // A missing or empty URL sets urlMessage, which also keeps the node from being built
            // further down.
            if ((nodeUrl == null) || (nodeUrl.length() == 0)) {
                if (DEBUG) {
                    log.debug("empty URL");
                }
                urlMessage = "Node's URL may not be empty.";
                request.getSession(true).setAttribute(
                        URL_MESSAGE, urlMessage);
                nextPage = ADMIN_NEW_NODE_JSP;
            } else {
                // Check that URL is well formed
                try {
                    // The URL object is built only to check syntax. For example, a bare host name
                    // with no protocol throws MalformedURLException and is rejected.
                    new URL(nodeUrl);
                } catch (MalformedURLException m) {
                    if (DEBUG) {
                        log.debug("malformed URL: " + nodeUrl);
                    }
                    urlMessage = "Node's URL, \"" + nodeUrl
                            + "\", is not correctly formed";
                    request.getSession(true).setAttribute(
                            URL_MESSAGE, urlMessage);
                    nextPage = ADMIN_NEW_NODE_JSP;
                }
                // A URL already in the registry would replace that node.
                if ((urlMessage == null) && (nodeRegistryService.getNodeConfig(nodeUrl) != null)) {
                    urlMessage = "Node's URL, \"" + nodeUrl
                            + "\", is already in the registry";
                    request.getSession(true).setAttribute(
                            URL_MESSAGE, urlMessage);
                    nextPage = ADMIN_NEW_NODE_JSP;
                }
            }

            // label
            String label = request.getParameter("label");
            if (DEBUG) {
                log.debug("label = " + label);
            }

            // A missing label does not stop the node from being built, but the new-node page is
            // chosen, so nothing is saved.
            if ((label == null) || (label.length() == 0)) {
                request.getSession(true).setAttribute(
                        LABEL_MESSAGE,
                        "Node's label must be set.");
                nextPage = ADMIN_NEW_NODE_JSP;
            }

            // If the groupDisplayName parameter is absent, trim() throws here, and the catch block
            // at the end sends an error response.
            String groupDisplayName = request.getParameter("groupDisplayName").trim();

            // logo Src
            String logoSrc = request.getParameter("logoSrc");

            String namespace = request.getParameter("namespace");
            if (DEBUG) {
                log.debug("namespace = " + namespace);
            }

            // Same pattern as the label check: it records a message and selects the new-node page
            // without ending validation early.
            if (namespace == null || namespace.length() == 0) {
                request.getSession(true).setAttribute(
                        NAMESPACE_MESSAGE,
                        "Node's namespace must be set.");
                nextPage = ADMIN_NEW_NODE_JSP;
            }

            // Get institution-specific paramaters out of request
            EIURI instUri = EIURI.create(request.getParameter("uri"));

            // An institution URI already held by any node in the registry counts as a duplicate.
            // The warning names the node that holds it.
            NodeConfig nodeConfig = nodeRegistryService.getNodeConfigForInstitution(instUri);
            if (nodeConfig != null) {
                log.warn("Attempting to add duplicate node URI: [" + instUri.getId() + "] -- same exists for : " + nodeConfig.getNodeUrlString());
                request.getSession(true).setAttribute(
                        URI_MESSAGE, "Institution cannot have duplicate URI. This URI already exists in this Node Registry");
                nextPage = ADMIN_NEW_NODE_JSP;
            }

            EIURI graphUri = EIURI.create(request.getParameter("graphUri"));

            // is this a tributary?
            String usesTributary = request.getParameter("usesTributary");
            // Checkbox value: only a submitted value of "on" (in any case) selects tributary use.
            // An absent parameter gives false.
            boolean isTributary = "on".equalsIgnoreCase(usesTributary);


            // Create the new NodeConfig object
            institution = new InstitutionConfig.InstitutionConfigBuilder(namespace, label, instUri)
                    .graphURI(graphUri)
                    .logoSource(logoSrc)
                    .usesTributary(isTributary)
                    .build();
            // A new node always starts with exactly one institution, the one built from this form.
            List<InstitutionConfig> institutions = new ArrayList<>(1);
            institutions.add(institution);
            // The node is built whenever the URL is valid, even if label or namespace failed; in
            // that case nextPage prevents saving it.
            if (urlMessage == null) {
                node = new NodeConfig.NodeConfigBuilder(nodeUrl, institutions)
                        .build();

                // Create the group, only when the node is saved below
                if (groupDisplayName != null && !groupDisplayName.isEmpty() && nextPage == ADMIN_FRONT_PAGE_JSP) {
                    InstitutionGroupConfig updatedGroup = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(groupDisplayName, new HashSet<>(Arrays.asList(instUri)))
                            .build();
                    nodeRegistryService.updateInstitutionGroupConfig(updatedGroup);
                }

            }

            // All checks passed only if nextPage is still the configuration page; only then are
            // the node and the success message saved.
            if (nextPage == ADMIN_FRONT_PAGE_JSP) {
                // update the node configuration files
                nodeRegistryService.updateNodeConfig(node);

                succeedMessage = "New node, " + nodeUrl + ", added.";
                request.getSession(true).setAttribute(MESSAGE,
                        succeedMessage);

            }

            if (DEBUG) {
                log.debug("postNew forward to " + nextPage);
            }

            if (TRACE) {
                log.trace(dumpRequestParams(request));
                log.trace(dumpRequestAttributes(request));
            }

            // Success redirects. Errors forward instead, so the JSP sees this same request with
            // its submitted parameters, plus the per-field session messages.
            if (!ADMIN_NEW_NODE_JSP.equals(nextPage)) {
                this.sendRedirect(request, response, nextPage);
                return;
            } else {
                RequestDispatcher dispatcher = request.getRequestDispatcher(nextPage);
                if (dispatcher == null) {
                    return;
                }
                if (DEBUG) {
                    log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
                }
                // This general message is shown next to the per-field messages set above.
                request.getSession(true).setAttribute(MESSAGE, "Information sent was not correct:");
                // forward request to new node page
                dispatcher.forward(request, response);
                return;
            }

        } catch (Exception e) {
            // Any exception from the steps above, including a missing parameter, ends in an error
            // response with status 588 and the exception message.
            response.sendError(588, e.getMessage());
        }

    }

    /**
     * Validates the submitted data and updates an existing node in the registry.
     *
     * @param request an HttpServletRequest instance
     */
    private void doPostEdit(
            NodeRegistryService nodeRegistryService,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {


        log.info("doPostEdit()!");

        NodeConfig node = null;
        String callerPage = ADMIN_FRONT_PAGE_JSP;
        String nextPage = callerPage;

        try {

            if (TRACE) {
                log.trace(dumpRequestParams(request));
            }


            // url
            String nodeUrl = request.getParameter(NODE_URL);
            // getSession() creates a session if none exists. The submitted URL is kept there for
            // the edit page.
            request.getSession().setAttribute(NODE_URL, nodeUrl);

            if (DEBUG) {
                log.debug("parameter nodeUrl = " + nodeUrl);
            }
            // Find the NodeConfig for node.

            node = nodeRegistryService.getNodeConfig(nodeUrl);
            // A URL not in the registry selects the edit page. This also guarantees that node is
            // non-null whenever the update branch below runs.
            if (node != null) {
                if (DEBUG) {
                    log.debug("Got node for url: " + nodeUrl);
                }
            } else { // node == null
                if (DEBUG) {
                    log.debug("node " + nodeUrl
                            + " not found in node-registry");
                }
                request.getSession(true).setAttribute(
                        URL_MESSAGE,
                        "Node's url was not found in registry: "
                                + nodeUrl);
                nextPage = ADMIN_EDIT_NODE_JSP;
            }

            // label
            String label = request.getParameter("label");

            if ((label == null) || (label.length() == 0)) {
                if (DEBUG) {
                    log.debug("node has no Institution label");
                }
                request.getSession(true).setAttribute(
                        LABEL_MESSAGE,
                        "Node's Institution label must be set.");
                nextPage = ADMIN_EDIT_NODE_JSP;
            }

            // As in doPostNew, an absent groupDisplayName parameter throws here and ends in the
            // catch block's error response.
            String groupDisplayName = request.getParameter("groupDisplayName").trim();


            // logo Src
            String logoSrc = request.getParameter("logoSrc");

            // node namespace
            String namespace = request.getParameter("namespace");

            if ((namespace == null) || (namespace.length() == 0)) {
                if (DEBUG) {
                    log.debug("node has no namespace");
                }
                request.getSession(true).setAttribute(
                        NAMESPACE_MESSAGE,
                        "Institution's namespace must be set.");
                nextPage = ADMIN_EDIT_NODE_JSP;
            }

            // With no node found, the list is empty, so any existing institution URI is then
            // reported as a duplicate.
            List<InstitutionConfig> institutions = node != null ? node.getInstitutions() : new ArrayList<>();
            List<EIURI> instURIs = new ArrayList<>(institutions.size());

            for (InstitutionConfig instConfig : institutions) {
                instURIs.add(instConfig.getInstitutionURI());
            }

            // InstitutionConfig URI
            String instUriStr = request.getParameter("uri");
            // The submitted URI is a duplicate only if the registry has it and it is not among
            // this node's own institutions. Keeping the node's current URI therefore passes.
            InstitutionConfig institutionConfig = nodeRegistryService.getInstitutionConfig(instUriStr);
            if (institutionConfig != null) {
                // This URI exists - if the current node doesn't have it somewhere in it's configs then we have duplicates
                if (!institutions.contains(institutionConfig)) {
                    // Not equal therefore duplicate
                    log.warn("InstitutionConfig config already exists with URI: " + instUriStr);
                    request.getSession(true).setAttribute(URI_MESSAGE,
                            "Institution URI must be unique. Already in use: [" + instUriStr + "]");
                    nextPage = ADMIN_EDIT_NODE_JSP;
                }
            }

            // graph URI
            EIURI graphUri = EIURI.create(request.getParameter("graphUri"));

            // is it a global or local node
            boolean isGlobal = false;
            String isGlobalString = request.getParameter("isGlobal");
            if ((isGlobalString != null) && (isGlobalString.equals("on"))) {
                isGlobal = true;
            }

            // which form (Basic or Tributary) should the page load
            boolean usesTributary = false;
            // tributaryContactForm is checked after basicContactForm, so if both are "on" the
            // tributary form wins. For example, basic=on with tributary absent gives false.
            String basicContactFormString = request.getParameter("basicContactForm");
            if ((basicContactFormString != null) && (basicContactFormString.equals("on"))) {
                usesTributary = false;
            }
            String tributaryContactFormString = request.getParameter("tributaryContactForm");
            if ((tributaryContactFormString != null) && (tributaryContactFormString.equals("on"))) {
                usesTributary = true;
            }
            // If neither form flag was sent, the value already saved on the node's first
            // institution is kept.
            if ((basicContactFormString == null) && (tributaryContactFormString == null) && (node != null)) {
                // keep persisted value
                usesTributary = node.getInstitutions().get(0).getUsesTributary();
            }

            // should the node be removed
            boolean removeNode = false;
            // Checkbox convention again: only the exact value "on" sets removal.
            String removeNodeString = request.getParameter("removeNode");
            if ((removeNodeString != null) && (removeNodeString.equals("on"))) {
                removeNode = true;
            }

            // should the node be restored
            boolean restoreNode = false;
            String restoreNodeString = request.getParameter("restoreNode");
            if ((restoreNodeString != null) && (restoreNodeString.equals("on"))) {
                restoreNode = true;
            }


            // Reached only when every check passed, so node is non-null and all node dereferences
            // below hold.
            if (nextPage.equals(ADMIN_FRONT_PAGE_JSP)) {
                if (DEBUG) {
                    log.debug("All looks OK - about to update");
                }

                // Both statuses default to the node's current values and change only when the
                // remove or restore box is ticked.
                NodeStatus updatedStatus = node.getNodeStatus();
                SparqlerStatus updatedSparqlerStatus = node.getSparqlerStatus();
                // Removing takes the node out of service and resets the sparqler status to
                // unknown.
                if (removeNode) {
                    updatedStatus = NodeStatus.STATUS_OUT_OF_SERVICE;
                    updatedSparqlerStatus = SparqlerStatus.SPARQLER_STATUS_UNKNOWN;
                }
                // Restore is applied after remove. So if both boxes are ticked, the node status
                // ends up unknown while the sparqler status stays at the unknown value set by
                // remove.
                if (restoreNode) {
                    updatedStatus = NodeStatus.STATUS_UNKNOWN;
                }

                // Change the institution config
                EIURI instUri = EIURI.create(instUriStr);
                // The saved node holds exactly this one institution, whatever list it held before.
                // Last-heard time and versions are copied from the stored node.
                InstitutionConfig updatedInstitution = new InstitutionConfig.InstitutionConfigBuilder(namespace, label, instUri)
                        .graphURI(graphUri)
                        .logoSource(logoSrc)
                        .usesTributary(usesTributary)
                        .build();

                // Create the node config
                NodeConfig updatedNode = new NodeConfig.NodeConfigBuilder(nodeUrl, Arrays.asList(updatedInstitution))
                        .lastHeardFrom(node.getLastHeardFrom())
                        .nodeStatus(updatedStatus)
                        .sparqlerStatus(updatedSparqlerStatus)
                        .softwareVersion(node.getSoftwareVersion())
                        .ontologyVersion(node.getOntologyVersion())
                        .build();
                // update the node configuration files
                nodeRegistryService.updateNodeConfig(updatedNode);


                // Update the group
                if (groupDisplayName != null && !groupDisplayName.isEmpty()) {
                    // A non-empty group name creates or updates a group whose member set is this
                    // one institution URI.
                    InstitutionGroupConfig updatedGroup = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(groupDisplayName, new HashSet<>(Arrays.asList(instUri)))
                            .build();
                    nodeRegistryService.updateInstitutionGroupConfig(updatedGroup);
                }


                // The success message goes into the session because the redirect below starts a
                // new request.
                request.getSession(true).setAttribute(
                        MESSAGE, "Node " + nodeUrl
                        + " successfully updated.");

                this.sendRedirect(request, response, nextPage);
                return;

            }
            // Found errors - return to the edit node page

            if (DEBUG) {
                log.debug("user-error: return to the editNode page");
            }

            if (TRACE) {
                log.trace(dumpRequestParams(request));
            }

            // Error path: the same request is forwarded back to the edit page so it keeps its
            // parameters, plus the per-field session messages.
            RequestDispatcher dispatcher = request.getRequestDispatcher(nextPage);
            if (dispatcher == null) {
                return;
            }
            if (DEBUG) {
                log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
            }
            request.getSession(true).setAttribute(MESSAGE, "Information sent was not correct:");
            // forward request back to edit node page
            dispatcher.forward(request, response);
            return;

        } catch (Exception e) {
            // Any exception in the edit path, including a missing parameter, becomes an HTTP 500
            // carrying the exception message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }

    }

    /*
     * Dump the request parameter names/values to string buffer.
     */
    private String dumpRequestParams(HttpServletRequest request) {

        // getParameter returns only the first value of a parameter that was sent more than once.
        StringBuffer b = new StringBuffer("Request Parameters: ");
        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String name = e.nextElement();
            String value = request.getParameter(name);
            b.append("\n\t\tname: " + name + "\tvalue: " + value);
        }
        return b.toString();
    }

    /*
     * Forwards the request with the given dispatcher. Creates log
     * debugging statements if log is enabled for DEBUG level. If the
     * dispatcher is null does nothing!
     */
    private void dispatch(RequestDispatcher dispatcher,
                          HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // A null dispatcher makes this a no-op, so nothing is forwarded and nothing is written.
        if (dispatcher != null) {
            if (DEBUG) {
                log.debug("dispatch to " + ADMIN_LOGIN_PAGE);
            }
            dispatcher.forward(request, response);
            return;
        }
    }

    /*
     * Dump the request attribute names/values to string buffer.
     */
    private String dumpRequestAttributes(HttpServletRequest request) {

        // Walks the request attributes, such as those that setRequestAttributes stores, for trace
        // output.
        StringBuffer b = new StringBuffer("Request Attributes: ");
        Enumeration<String> e = request.getAttributeNames();
        while (e.hasMoreElements()) {
            String name = e.nextElement();
            Object value = request.getAttribute(name);
            b.append("\n\t\tname: " + name + "\tvalue: " + value.toString());
        }
        return b.toString();
    }

    /**
     * Sends a redirect to the specified page within this context.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param nextPage Page to be redirected to.
     * @throws java.io.IOException
     */
    private void sendRedirect(HttpServletRequest request,
                              HttpServletResponse response, String nextPage)
            throws IOException {

        // The status is set first; sendRedirect then sets the Location header and completes the
        // response.
        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        String path = request.getContextPath();
        // The page path is appended to the context path. For example, a context path of "/app"
        // with the front page gives "/app/admin-jsp/editConfigs.jsp".
        path += nextPage;
        response.sendRedirect(path);
    }

    /**
     * @return the configured content site URL
     * @throws ServletException
     */
    private String getContentSiteUrl() throws ServletException {
        // Returns null if the property is not configured; setRequestAttributes passes that value
        // on unchanged.
        EIAppsConfiguration conf = getEIAppsConfiguration();
        return conf.getConfigurationProperty(EIAppsPropertyKeys.UI_CONTENT_SITE_URL);
    }

    /**
     * @return the application configuration
     * @throws ServletException if the configuration cannot be loaded
     */
    private EIAppsConfiguration getEIAppsConfiguration() throws ServletException {
        try {
            // Configuration failures are rethrown as ServletException so the servlet methods can
            // propagate them.
            return EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration();
        } catch (EIAppsConfigurationException e) {
            throw new ServletException(e);

        }
    }


    /**
     * Called at the start of both doGet and doPost, before any login check, so the login page
     * receives these attributes as well.
     */
    private void setRequestAttributes(HttpServletRequest request) throws ServletException {

        // set app and ontology version in each request from EiCore BE
        request.setAttribute("appVersion", aboutSearch.getAppInformation());
        // Read from the shared ontology model that init obtained from the Spring context.
        request.setAttribute("ontVersion", eiCoreOntModel.getVersion());
        // Each call loads the configuration again through getContentSiteUrl.
        request.setAttribute("contentSiteUrl", getContentSiteUrl());
    }


}
