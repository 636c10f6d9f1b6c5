package org.dorrorix.datatools.repository;

import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the data tool, in both modes: it edits the local node's repository.
 */
@Configuration
public class DatatoolsConfig {

    @Bean
    public DatatoolsSecurityProvider securityProvider(LocalNodeInterface localNode) {
        return new DatatoolsSecurityProvider(localNode.getLocalNodeConfig().getNodeUrlString());
    }
}
