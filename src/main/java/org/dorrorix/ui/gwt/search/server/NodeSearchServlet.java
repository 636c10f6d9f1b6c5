package org.dorrorix.ui.gwt.search.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.dorrorix.services.nodeinfo.LocalNodeService;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Thin servlet to look up the Spring context and node info for a single node.
 * 
 */
public final class NodeSearchServlet extends SearchServlet {

	private static final long serialVersionUID = -4907362824064024032L;

	private static final Log logger = LogFactory.getLog(NodeSearchServlet.class);

    private LocalNodeInterface localNode  ;

    /**
     * Fetches the local node service from the Spring web application context.
     */
    public void init() {
        // The parent's initialization runs before the local node lookup.
        super.init();
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // The bean is looked up by its concrete class and then used only through the interface. If
        // no bean of that class exists, or more than one does, Spring throws.
        localNode = ctx.getBean(LocalNodeService.class);
    }

    /**
     * Returns a {@link String} version of the namespace of the global institution.
     * 
     * @return a {@link String} version of the namespace of the global institution.
     */
    public String getGlobalNamespace() throws ExternalServiceException {
        // A single node takes the global namespace from its own view of the global institution,
        // not from a registry.
        return localNode.getGlobalInstitution().getNamespace();
    }

    /**
     * Returns a String version of the status of the local node; a single node holds all its instances.
     * 
     * @param instanceURI
     *                The instance whose status we want to know (not consulted).
     * @return a String version of the status of the local node
     */
	@Override
	public String getNodeStatusForInstance(EIURI instanceURI) {
		// Every instance on this node gets the same status.
		return localNode.getLocalNodeConfig().getNodeStatus().toString();
	}

}
