package org.dorrorix.ui.gwt.instance.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.Map;

import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.InstanceProvider;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The instance service of the search pages: an instance with its properties from its node's
 * repository, the definitions of its properties as tooltips, and the resources that link to it.
 */
public class InstanceServlet extends RemoteServiceServlet implements InstanceServiceRemote {

    private static final long serialVersionUID = 1L;

    private InstanceProviders providers;

    @Override
    public void init() {
        providers = new InstanceProviders(WebApplicationContextUtils.getWebApplicationContext(getServletContext()));
    }

    /** {@link EIInstance#NULL_INSTANCE} when no node holds it or its repository does not show it. */
    public EIInstance getEIInstance(String sessionId, EIURI instanceURI) throws RepositoryProviderException {
        InstanceProvider provider = providers.forInstance(instanceURI);
        return provider == null ? EIInstance.NULL_INSTANCE : provider.getViewInstance(sessionId, instanceURI);
    }

    public Map<EIURI, String> getToolTips(String sessionId, EIInstance instance) throws RepositoryProviderException {
        return providers.forInstance(instance.getInstanceURI()).getToolTips(sessionId, instance);
    }

    public EIInstance setReferencingResources(String sessionId, EIInstance instance) throws RepositoryProviderException {
        return providers.forInstance(instance.getInstanceURI()).setReferencingResources(sessionId, instance);
    }
}
