package org.dorrorix.ui.gwt.instance.server;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.nodeinfo.Harvestable;
import org.dorrorix.services.nodeinfo.LocalNodeService;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.services.repository.InstanceProvider;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryInstanceProvider;
import org.springframework.web.context.WebApplicationContext;

/**
 * The instance provider over the repository of the node whose institution's namespace an instance
 * URI starts with: the local and the global node in institution mode, the registry's nodes in
 * service and the global node in central mode.
 */
final class InstanceProviders {

    private final EIModelProvider modelProvider;
    private final Harvestable nodes;

    InstanceProviders(WebApplicationContext ctx) {
        modelProvider = ctx.getBean("eiModelProvider", EIModelProvider.class);
        nodes = ctx.getBean("isCentral", Boolean.class)
                ? ctx.getBean(NodeRegistryService.class) : ctx.getBean(LocalNodeService.class);
    }

    /** Null when no node holds the instance. */
    InstanceProvider forInstance(EIURI instanceUri) {
        for (NodeConfig node : nodes.getNodesToHarvest(true)) {
            for (InstitutionConfig institution : node.getInstitutions()) {
                String namespace = institution.getNamespace();
                if (namespace != null && !namespace.isEmpty() && instanceUri.toString().startsWith(namespace)) {
                    return new RepositoryInstanceProvider(modelProvider, new RepositoryHttpConfig(node.getNodeUrlString()));
                }
            }
        }
        return null;
    }
}
