package org.dorrorix.services.repository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the repository beans that the search configurations import.
 */
@Configuration
public class RepositoryConfig {

    @Bean
    public ConfigurableQueryProvider configurableQueryProvider() {
        return new ConfigurableQueryProvider();
    }
}
