package org.dorrorix.services.nodeinfo;

import javax.xml.bind.JAXBException;

import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIFileException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the node information beans, in both modes: the node registry, the local
 * node and the institution registry.
 */
@Configuration
public class NodeInfoConfig {

    @Bean
    public NodeRegistryService nodeRegistryService() throws EIFileException, JAXBException {
        return NodeRegistryService.getInstance();
    }

    @Bean
    public LocalNodeService localNodeService() throws EIFileException, JAXBException, EIAppsConfigurationException {
        return new LocalNodeService();
    }

    @Bean
    public InstitutionRegistry institutionRegistry(LocalNodeInterface localNode) {
        return new InstitutionRegistry(localNode);
    }
}
