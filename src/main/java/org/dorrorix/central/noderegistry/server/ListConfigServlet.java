/*
 * Serves an XML list of either node configurations or institution configurations, built only from
 * nodes whose status passes NodeStatus.isStatusGood. GET and POST are handled the same way. doGet
 * checks the "type" parameter and hands the response to one of two builder methods. Each builder
 * filters the registry's node list, wraps the result in a JAXB root class and marshals it straight
 * into the response writer. The registry service is looked up once in init, so every request
 * relies on that lookup having succeeded.
 */
package org.dorrorix.central.noderegistry.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A REST API for fetching the xml containing the eagle-i node configurations
 * for nodes whose status is good.
 * <p/>
 * Currently, two types of request can be made, those for either: 1) node
 * configuration data or 2) institution configuration data. The type is determined
 * by the value passed to this servlet. A single parameter must be passed, named
 * "type", and it requires a value as follows:
 * <p/>
 * type=nodes - this will return a list of nodeConfigs, with the full details for each node.
 * OR
 * type=institutions - this will return a list of institutionConfigs.
 * <p/>
 * If any other type of request is made, an error will be returned.
 *
 */
public class ListConfigServlet extends HttpServlet {

    private static final long serialVersionUID = -8986629842210614609L;
    private static final Log log = LogFactory.getLog(ListConfigServlet.class);

    /**
     * Read once when the class loads, so later changes to the log level do not switch these
     * guarded debug messages on or off.
     */
    private static boolean DEBUG = log.isDebugEnabled();

    /**
     * Values are compared with equalsIgnoreCase, so "Nodes" or "INSTITUTIONS" are accepted but
     * "node" is not.
     */
    private static final String QUERY_PARAM = "type";
    private static final String TYPE_NODE = "nodes";
    private static final String TYPE_INSTITUTION = "institutions";

    private NodeRegistryService nodeRegistryService;

    @Override
    public void init() throws ServletException {

        // Unlike the required variant, this lookup returns null when no root Spring context is
        // registered, so init depends on that context already existing.
        WebApplicationContext ctx =
                WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // Lookup by type, which needs exactly one NodeRegistryService bean in the context.
        nodeRegistryService = ctx.getBean(NodeRegistryService.class);

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String queryType = req.getParameter(QUERY_PARAM);
        // Used only in debug messages; when the request has no query string, the text "null" is
        // appended to the URL.
        String debugUrl = req.getRequestURL() + req.getQueryString();

        // Three checks run in order: parameter absent, parameter empty, unknown value. Each sends
        // a 400 with its own message and stops before any XML is produced.
        if (queryType == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing query parameter.  Expected: '?type='");
            if (DEBUG) {
                log.debug("Missing query parameter, request: " + debugUrl);
            }
            return;
        }
        if (queryType.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing value for type parameter. Expecting one of {nodes, institutions}");
            if (DEBUG) {
                log.debug("Missing value for query parameter, request: " + debugUrl);
            }
            return;
        }
        if (!queryType.equalsIgnoreCase(TYPE_NODE) && !queryType.equalsIgnoreCase(TYPE_INSTITUTION)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incorrect type specified. Expecting one of {nodes, institutions}");
            if (DEBUG) {
                log.debug("Incorrect value for parameter, request: " + debugUrl);
            }
            return;
        }

        // Validation above guarantees one of these branches matches.
        try {
            if (queryType.equalsIgnoreCase(TYPE_NODE)) {
                getNodeConfigXml(resp);
            } else if (queryType.equalsIgnoreCase(TYPE_INSTITUTION)) {
                getInstitutionConfigXml(resp);
            }
        } catch (JAXBException e) {
            // Marshalling writes directly to the response, so part of the XML may already have
            // been sent when this error is reported.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred trying to generate the xml.");
            log.warn("Unable to marshal data into xml.");
            if (DEBUG) {
                log.debug(e);
            }
        } catch (IOException e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred trying to output the xml.");
            log.warn("Unable to output the xml.");
            if (DEBUG) {
                log.debug(e);
            }
        }
    }

    private void getNodeConfigXml(HttpServletResponse resp) throws IOException, JAXBException {

        // Set before getWriter is called, because the writer's character encoding is fixed once it
        // is obtained.
        resp.setContentType("text/xml");

        List<NodeConfig> nodeConfigs = nodeRegistryService.getNodeConfigs();

        // Each good node is rebuilt through the builder, so only the fields passed here are
        // carried into the copy that gets marshalled.
        List<NodeConfig> convertToNodeConfig = new ArrayList<NodeConfig>();
        for (NodeConfig nodeConfig : nodeConfigs) {
            // For example, with three registered nodes of which one is not good, the list holds
            // two entries. With no good nodes it is empty and an empty nodeList is written.
            if (NodeStatus.isStatusGood(nodeConfig.getNodeStatus())) {
                convertToNodeConfig.add(new NodeConfig.NodeConfigBuilder(nodeConfig.getNodeUrlString(), nodeConfig.getInstitutions())
                        .nodeStatus(nodeConfig.getNodeStatus())
                        .sparqlerStatus(nodeConfig.getSparqlerStatus())
                        .lastHeardFrom(nodeConfig.getLastHeardFrom())
                        .softwareVersion(nodeConfig.getSoftwareVersion())
                        .ontologyVersion(nodeConfig.getOntologyVersion())
                        .build());
            }
        }

        // The wrapper's constructor copies this list into its own ArrayList.
        NodeConfigsList nodeConfigsList = new NodeConfigsList(convertToNodeConfig);

        PrintWriter writer = resp.getWriter();

        // A new context is built on every request. It is bound to the wrapper class, and
        // NodeConfig is reached through its annotated field.
        JAXBContext context = JAXBContext.newInstance(NodeConfigsList.class);

        Marshaller marshal = context.createMarshaller();
        marshal.marshal(nodeConfigsList, writer);

    }

    private void getInstitutionConfigXml(HttpServletResponse resp) throws IOException, JAXBException {

        resp.setContentType("text/xml");

        // Institutions from every good node are concatenated without de-duplication. For example,
        // if node A lists two institutions, node B lists one and B is not good, two entries are
        // written.
        List<NodeConfig> nodeConfigs = nodeRegistryService.getNodeConfigs();
        List<InstitutionConfig> goodInstitutions = new ArrayList<InstitutionConfig>();

        for (NodeConfig nodeConfig : nodeConfigs) {
            if (NodeStatus.isStatusGood(nodeConfig.getNodeStatus())) {
                goodInstitutions.addAll(nodeConfig.getInstitutions());
            }
        }

        InstitutionConfigsList institutionConfigs =
                new InstitutionConfigsList(goodInstitutions);

        PrintWriter writer = resp.getWriter();

        JAXBContext context = JAXBContext.newInstance(InstitutionConfigsList.class);

        Marshaller marshal = context.createMarshaller();
        marshal.marshal(institutionConfigs, writer);

    }

    /* Class used for marshalling the list into xml */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "nodeConfigs")
    @XmlRootElement(name = "nodeConfigs")
    static class NodeConfigsList implements Serializable {

        private static final long serialVersionUID = -2800637537491040720L;

        /**
         * Produces nodeConfigs, then nodeList, then one node element for each entry.
         */
        @XmlElementWrapper(name = "nodeList")
        @XmlElement(name = "node")
        private List<NodeConfig> nodeList;

        /**
         * JAXB requires a no-argument constructor to instantiate the root class.
         */
        public NodeConfigsList() {
        }

        public NodeConfigsList(List<NodeConfig> list) {
            this.nodeList = new ArrayList<NodeConfig>();
            for (NodeConfig anode : list) {
                this.nodeList.add(anode);
            }
        }
    }

    /* Class used for marshalling the list into xml */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "institutionConfigs")
    @XmlRootElement(name = "institutionConfigs")
    static class InstitutionConfigsList implements Serializable {

        private static final long serialVersionUID = 2564480837531655390L;

        /**
         * Produces institutionConfigs, then institutionList, then one institution element for each
         * entry.
         */
        @XmlElementWrapper(name = "institutionList")
        @XmlElement(name = "institution")
        private List<InstitutionConfig> institutionList;

        public InstitutionConfigsList() {
        }

        public InstitutionConfigsList(List<InstitutionConfig> institutionList) {
            // Keeps the caller's list itself rather than copying it, unlike NodeConfigsList.
            this.institutionList = institutionList;
        }
    }

}
