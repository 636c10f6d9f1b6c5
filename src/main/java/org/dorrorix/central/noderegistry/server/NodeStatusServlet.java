/*
 * Renders node registry XML as an HTML status page through a compiled XSLT stylesheet. init
 * compiles the stylesheet once into a Templates object and stores it in the servlet context,
 * together with URL settings from the search UI configuration. doGet fetches marshalled XML for a
 * single node (when nodeUrl is given) or for the whole registry. It then creates a fresh
 * Transformer from the shared Templates, sets page parameters from the context attributes and
 * several services, and streams the HTML to the response. The context attributes are the state
 * shared between init and doGet. The registry reference that destroy shuts down is only assigned
 * inside doGet.
 */
package org.dorrorix.central.noderegistry.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.about.AboutSearchService;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.services.uiconfig.SearchUIConfig;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.dorrorix.utilities.EIFileException;
import org.dorrorix.utilities.EIFileUtilities;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class NodeStatusServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Resolved by EIFileUtilities either as an absolute path or relative to the classpath.
     */
    private static final String NODE_STATUS_XSLT = "nodeRegistryToHtml.xsl";

    /**
     * eagle-i core ont model instance
     */
    private EIOntModel eiCoreOntModel = null;

    /**
     * Assigned on every doGet, not in init, and shared by all request threads; destroy can only
     * shut it down after at least one request has run.
     */
    private NodeRegistryService nodeRegistry = null;

    private AboutSearchService aboutSearch = null;

    /**
     * Taken from the singleton when the servlet instance is constructed, before init runs.
     */
    private SearchUIConfig searchUIConfig = SearchUIConfig.getInstance();

    private static final Log log = LogFactory.getLog(NodeStatusServlet.class);

    /**
     * One-time initialization which creates and compiles a Templates object for the
     * nodeRegistryToHtml.xsl templates.
     * @throws ServletException - if there's a problem with configuration in any of the
     * components.
     */
    public void init() throws ServletException {

        if (log.isDebugEnabled()) {
            log.debug("init()");
        }

        // The required variant throws IllegalStateException when no root Spring context exists,
        // which aborts init.
        ServletContext context = getServletConfig().getServletContext();
        WebApplicationContext springContext =
                WebApplicationContextUtils.getRequiredWebApplicationContext(context);
        this.eiCoreOntModel = springContext.getBean(EIOntModel.class);

        // The stylesheet is compiled once. A Templates object can be shared across threads, while
        // each request creates its own Transformer from it.
        Templates templates = getXsl();
        // These attribute names are the keys doGet reads back, so renaming one means changing both
        // places. The URL values are fixed at init time.
        context.setAttribute("templates", templates);
        context.setAttribute("analyticsId", searchUIConfig.getAnalyticsId());
        context.setAttribute("searchbarJavascriptUrl", searchUIConfig.getSearchBarJavascriptUrl());
        context.setAttribute("centralUrl", searchUIConfig.getCentralSearchUrl());
        context.setAttribute("browseUrl", searchUIConfig.getBrowseUrl());
        context.setAttribute("contentSiteUrl", searchUIConfig.getContentSiteUrl());

        // create a new about search service
        aboutSearch = new AboutSearchService();

    }

    /**
     * Returns the compiled stylesheet or throws ServletException. A lookup failure and a null
     * stream both produce the same "Failed to find resource" message.
     */
    private Templates getXsl() throws ServletException {

        InputStream in = null;
        try {
            /**
             * Open the stylesheet as an absolute path or a relative path from the classpath.
             */
            in = EIFileUtilities.openAbsoluteOrRelativeFile(
                    getClass().getClassLoader(), NODE_STATUS_XSLT);
        } catch (EIFileException e) {
            throw new ServletException("Failed to find resource: " + NODE_STATUS_XSLT);
        }
        if (in != null) {
            try {
                Source nodeStatusSource = new StreamSource(in);
                // newTemplates reads the whole stream while compiling, so closing it in the
                // finally block afterwards is enough.
                return TransformerFactory.newInstance().newTemplates(nodeStatusSource);
            } catch (TransformerConfigurationException c) {
                throw new ServletException("Error in xslt transformer configuration", c);
            } catch (TransformerFactoryConfigurationError f) {
                throw new ServletException("Error in xslt factory configuration", f);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // the stylesheet is read, or already failed
                }
            }
        } else {
            throw new ServletException("Failed to find resource: " + NODE_STATUS_XSLT);
        }
    }

    /**
     * nullifies references and shuts down the node registry.
     */
    public void destroy() {

        ServletContext context = getServletConfig().getServletContext();
        Templates templates =
                (Templates) context.getAttribute("templates");
        if (templates != null) {
            templates = null;
        }

        // Non-null only if doGet has already fetched the registry singleton.
        if (nodeRegistry != null) {
            nodeRegistry.shutDown();
        }

    }

    /**
     * Does the conversion from nodeRegistry to html to be returned to
     * the client.  Will either use the full node-registry if no node-url
     * parameter is given, or use the given node-url
     * as the input to produce the html (full details of that node, as in
     * meta-data).
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        /*
        * get the singleton instance of NodeRegistryService
        */
        try {
            // Fetched on every request, and the result is stored in the shared field rather than a
            // local variable.
            nodeRegistry = NodeRegistryService.getInstance();
        } catch (Exception e) {
            throw new ServletException("Failed to retrieve nodeRegistry from servlet-context.");
        }
        if (nodeRegistry == null) {
            throw new ServletException("Failed to retrieve nodeRegistry from servlet-context.");
        }

        String nodeXml = null;
        // check for a node-url parameter
        String nodeUrl = request.getParameter("nodeUrl");
        // Any non-null value, including an empty string, takes the single-node branch.
        if (nodeUrl != null) {
            // get the node xml data for a single node
            nodeXml = nodeRegistry.getMarshalledNodeConfig(nodeUrl);
        } else {
            // get the xml contents of the whole node-registry
            nodeXml = nodeRegistry.getMarshalledNodeRegistry();
        }
        // Either lookup returning null gives a 500. When nodeUrl was absent, the message shows
        // "null" as the URL.
        if (nodeXml == null) {
            // respond with a 500 error
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Specified nodeUrl, " + nodeUrl +
                            ", is not found in nodeRegistry.");
            return;
        }

        ServletContext context = getServletConfig().getServletContext();
        Templates templates =
                (Templates) context.getAttribute("templates");
        // Null here means init never stored the compiled stylesheet in this servlet context.
        if (templates == null) {
            throw new ServletException("Failed to retrieve templates from " +
                    "servlet-context.");
        }

        try {

            /**
             * Convert the nodeRegistry to html
             */
            Source xmlSource = new javax.xml.transform.stream.StreamSource(
                    new StringReader(nodeXml));

            // A new Transformer is created per request because Transformer instances are not
            // thread-safe, unlike the shared Templates.
            Transformer transformer = templates.newTransformer();
            // These values are read from attributes cached at init, so configuration changes made
            // after init are not seen here.
            String analyticsId = (String) context.getAttribute("analyticsId");
            transformer.setParameter("__noderegistry_analytics_id",
                    analyticsId);
            String searchbarJavascriptUrl = (String) context.getAttribute("searchbarJavascriptUrl");
            transformer.setParameter("__noderegistry_searchbar_javascript_url",
                    searchbarJavascriptUrl);
            String centralSearchUrl = (String) context.getAttribute("centralUrl");
            transformer.setParameter("__noderegistry_central_search",
                    centralSearchUrl);
            String browseUrl = (String) context.getAttribute("browseUrl");
            transformer.setParameter("__noderegistry_browse",
                    browseUrl);
            transformer.setParameter("__noderegistry_version",
                    aboutSearch.getAppVersion());
            transformer.setParameter("__noderegistry_title",
                    "eagle-i node-registry: Network Status");

            /**
             * Set the output HTML navigation and footer
             */
            transformer.setParameter("__footer_navigation",
                    searchUIConfig.getExternalContent(
                            EIAppsPropertyKeys.UI_CENTRAL_FOOTERNAV_URL));
            // Footer and navbar content are fetched from the search UI configuration on every
            // request, unlike the cached URL attributes.
            transformer.setParameter("__navigation",
                    searchUIConfig.getExternalContent(EIAppsPropertyKeys.UI_CENTRAL_NAVBAR_URL));

            /**
             * Set some application and ontology version information
             */
            transformer.setParameter("__appVersion",
                    aboutSearch.getAppInformation());
            // Ontology version comes from the EIOntModel bean obtained from Spring in init.
            transformer.setParameter("__ontVersion",
                    eiCoreOntModel.getVersion());

            /**
             * Set the content site location
             */
            String contentSiteUrl = (String) context.getAttribute("contentSiteUrl");
            transformer.setParameter("__contentSite",
                    contentSiteUrl);

            /**
             * Set the explore-all link to the central search url
             */
            StringBuffer exploreAllBuffer = new StringBuffer();
            // The explore-all link is the central search URL with "/#results?of=score" appended; a
            // null attribute would be appended as the text "null".
            exploreAllBuffer.append((String) context.getAttribute("centralUrl"));
            exploreAllBuffer.append("/#results?of=score");
            transformer.setParameter("__exploreAll",
                    exploreAllBuffer.toString());

            // Set before the output stream is obtained and before the transform writes any bytes.
            response.setContentType("text/html");

            Result result = new StreamResult(response.getOutputStream());
            transformer.transform(xmlSource, result);
            // Flushing commits the response once the whole page has been written.
            response.getOutputStream().flush();

        } catch (TransformerConfigurationException t) {
            // TransformerConfigurationException is a subclass of TransformerException, so this
            // handler must come before the broader one.
            throw new ServletException("Failed to obtain transformer from " +
                    "Templates object: ", t);
        } catch (TransformerException x) {
            // Part of the HTML may already have been written to the response when this is thrown.
            throw new ServletException("Exception while transforming: ", x);
        }
    }

}
