/*
 * Gives the search servlet its central-repository behaviour. After the parent's setup, init takes
 * the NodeRegistryService bean from the Spring web application context. Both overridden methods
 * delegate to that registry, so they depend on init having run first.
 */
package org.dorrorix.ui.gwt.search.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Thin servlet to look up the Spring context and node info for a central repository.
 *
 */
public final class CentralSearchServlet extends SearchServlet {

	private static final long serialVersionUID = -4036071510061910488L;

	private static final Log logger = LogFactory.getLog(CentralSearchServlet.class);

    private NodeRegistryService nodeRegistry;  // Central uses NodeRegistryService

    /**
     * Fetches the node registry from the Spring web application context.
     */
    public void init() {
        super.init();
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        nodeRegistry = ctx.getBean(NodeRegistryService.class);
    }

    @Override
    public String getGlobalNamespace() throws ExternalServiceException {
        // The registry's institutions are copied into a list so that the first one can be picked
        // by index. Which one is first follows the iteration order of the returned collection. An
        // empty collection makes get(0) throw IndexOutOfBoundsException.
        List<InstitutionConfig> globalInstitution = new ArrayList<InstitutionConfig>(nodeRegistry.getGlobalNodeConfig().getInstitutions());
        return globalInstitution.get(0).getNamespace();  
    }
    
	@Override
	public String getNodeStatusForInstance(EIURI instanceURI) {
		// The registry resolves status per instance, so the URI is passed through and the status
		// object's toString is returned.
		return nodeRegistry.getNodeStatusForInstance(instanceURI).toString();
	}

}
