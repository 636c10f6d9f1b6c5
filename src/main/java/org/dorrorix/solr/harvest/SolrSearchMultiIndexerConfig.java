package org.dorrorix.solr.harvest;

import org.dorrorix.model.EIOntModel;
import org.dorrorix.services.harvest.HarvestListener;
import org.dorrorix.solr.DorroRixSolrConfig;
import org.dorrorix.solr.search.SolrSearchProvider;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the Solr search over harvested resources: the listener that indexes
 * each harvest into the core of {@link DorroRixSolrConfig}, the provider searching that core, and
 * whether this program runs as central search (IS_CENTRAL of the configuration).
 */
@Configuration
public class SolrSearchMultiIndexerConfig {

    @Autowired
    private DorroRixSolrConfig solrConfig;

    @Autowired
    private EIOntModel model;

    @Bean
    public HarvestListener multiIndexer() {
        return new SolrSearchMultiIndexer(solrConfig.getSolrServer(), model);
    }

    @Bean
    public SolrSearchProvider solrSearchProvider() {
        return new SolrSearchProvider(solrConfig.getSolrServer(), model);
    }

    @Bean
    public Boolean isCentral() throws EIAppsConfigurationException {
        return EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration()
                .getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.IS_CENTRAL);
    }
}
