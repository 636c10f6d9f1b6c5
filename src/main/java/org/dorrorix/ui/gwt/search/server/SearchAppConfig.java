/*
 * Spring configuration that wires the search application. It imports the Solr multi-indexer and
 * repository configurations and autowires the node services, Solr search provider, harvest
 * listener and central flag. After injection, postConstruct loads the UI configuration for either
 * a central or an institution deployment. The class then exposes beans for the search provider,
 * the Solr config, mail and an asynchronous polling harvester. That harvester's inner harvester is
 * built by a Callable, which picks a multi-source or single-node harvester from the central flag
 * and the globals setting.
 */
package org.dorrorix.ui.gwt.search.server;

import java.util.concurrent.Callable;

import javax.annotation.PostConstruct;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.model.EIEntity;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.HarvestListener;
import org.dorrorix.services.harvest.MultiSourceHarvester;
import org.dorrorix.services.harvest.PollingDataHarvester;
import org.dorrorix.services.harvest.SingleNodeStreamHarvester;
import org.dorrorix.services.nodeinfo.Harvestable;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.dorrorix.services.nodeinfo.NodeRegistryInterface;
import org.dorrorix.services.repository.RepositoryConfig;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.uiconfig.CommonUIConfigManager;
import org.dorrorix.services.uiconfig.SearchUIConfig;
import org.dorrorix.services.uiconfig.SearchUIConfigManager;
import org.dorrorix.services.util.EmailService;
import org.dorrorix.services.util.SmtpConfig;
import org.dorrorix.solr.DorroRixSolrConfig;
import org.dorrorix.solr.harvest.SolrSearchMultiIndexerConfig;
import org.dorrorix.solr.search.SolrSearchProvider;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * JavaConfig Configuration object for Spring managed beans required by the
 * Search application.
 */
@Configuration
@Import({ SolrSearchMultiIndexerConfig.class,
          RepositoryConfig.class
        })
public class SearchAppConfig {

    private static final Logger logger = LoggerFactory.getLogger(SearchAppConfig.class);
    // This is evaluated once at class load, so a later change to the logger's level does not
    // change what the debug checks below see.
    private static final boolean DEBUG = logger.isDebugEnabled();


    @Autowired
    private LocalNodeInterface localNode;   // LocalNodeService

    @Autowired
    private NodeRegistryInterface nodeRegistry;     // NodeRegistryService

    @Autowired
    private SolrSearchProvider searchProvider;

    @Autowired
    private HarvestListener multiIndexer;

    // Chooses central or single-institution behaviour in postConstruct and in the harvester
    // factory; it is unboxed in both places.
    @Autowired
    private Boolean isCentral;

    // Created with the name "search" when the configuration object is built; the eiSolrConfig bean
    // returns this same instance.
    private DorroRixSolrConfig eiSolrConfig = new DorroRixSolrConfig("search");

    // Runs after autowiring, so both node services are set, but only the one matching isCentral is
    // used to load the UI configuration.
    @PostConstruct
    public void postConstruct() {        
        if (isCentral) {
            SearchUIConfigManager.initializeCentralUI(nodeRegistry);
        } else {                    
            SearchUIConfigManager.initializeInstitutionUI(localNode);
        }
        
        logger.info("UI Configurations loaded.");

    }

    @Bean
    public SearchProvider rootSearchProvider() {
        return searchProvider;
    }

    @Bean
    public DorroRixSolrConfig eiSolrConfig() {
        return eiSolrConfig;
    }

    @Bean
    public EmailService mailService() {
        // Five mail settings are read from CommonUIConfigManager. A missing or non-numeric port
        // makes Integer.parseInt throw NumberFormatException during bean creation. Any SSL value
        // other than "true" (case-insensitive) yields false.
        SmtpConfig smtp = new SmtpConfig(CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_HOST),
                Integer.parseInt(CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_PORT)),
                Boolean.parseBoolean(CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_SSL)),
                CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_USER),
                CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_PASSWORD));
        return new EmailService(smtp);
    }


    @Bean
    public AsyncPollingDataHarvester pollingDataHarvester() {

        // The inner harvester is not built here. The Callable is handed to the async wrapper and
        // reads configuration only when it is called, not when the bean is created.
        AsyncPollingDataHarvester async = new AsyncPollingDataHarvester(new Callable<PollingDataHarvester>() {

                @Override
                public PollingDataHarvester call() throws EIAppsConfigurationException {

                    // An EIAppsConfigurationException from loading or reading the configuration
                    // propagates out of call.
                    EIAppsConfiguration eiAppConfig = EIAppsConfiguration
                            .EIAppsConfigurationManager.getInstance().getConfiguration();

                    boolean includeGlobals = eiAppConfig.getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.USES_GLOBALS);

                    if (DEBUG) {
                        logger.debug("index globals: " + includeGlobals);
                    }

                    PollingDataHarvester harvester;

                    // A central deployment always gets the multi-source harvester, with
                    // includeGlobals passed along. A node with USES_GLOBALS true also gets it,
                    // with globals included. Only a non-central node without globals gets the
                    // single-node stream harvester.
                    if (isCentral || includeGlobals) {
                        harvester = createMultiDataHarvester(includeGlobals);
                    } else {
                        harvester = createNodeDataHarvester();
                    }

                    // createNodeDataHarvester returns null when there is no local institution; the
                    // listener is then skipped and null is returned.
                    if (harvester != null) {
                        harvester.addHarvestListener(multiIndexer);
                    }

                    return harvester;
                }

            });

        // The same listener is registered on the async wrapper as well as on the inner harvester
        // built by the Callable.
        async.addHarvestListener(multiIndexer);
        
        return async;
    }


    private PollingDataHarvester createNodeDataHarvester() {

        PollingDataHarvester harvester = null;

        // Without a local institution no harvester is built and null is returned.
        if (localNode.getLocalInstitution() != null) {

            InstitutionConfig instConfig = localNode.getLocalInstitution();
            RepositoryHttpConfig localRepoHttpConfig = 
                    new RepositoryHttpConfig(localNode.getLocalNodeConfig().getNodeUrlString());

            SearchUIConfig searchUIConfig = SearchUIConfig.getInstance();

            String harvestView;
            // Always false here; it is passed to the stream harvester unchanged.
            boolean wantMetadata = false;

            // This reduces to isCentral || !hasSystemUser(). For example, a node with a system
            // user harvests "locally-published-resources", while one without harvests
            // "published-resources".
            if (isCentral || !isCentral && !searchUIConfig.hasSystemUser()) {
                harvestView = "published-resources";
            } else {
                harvestView = "locally-published-resources";
            }
            EIEntity eiEntity = EIEntity.create(instConfig.getInstitutionURI(), instConfig.getLabel());
            harvester = new SingleNodeStreamHarvester(eiEntity, localRepoHttpConfig, localNode, searchUIConfig.hasSystemUser(), 
                                                      searchUIConfig.getSystemUser(), searchUIConfig.getSystemPw(),
                                                      harvestView, wantMetadata);
        }

        return harvester;
    }


    private PollingDataHarvester createMultiDataHarvester(boolean includeGlobals) {

        // The central registry or the local node is used as the source, and the cast requires it
        // to implement Harvestable.
        Harvestable harvestable = (isCentral ? (Harvestable) nodeRegistry : (Harvestable) localNode);
        // The entity has a null URI and only a fixed label.
        EIEntity eiEntity = EIEntity.create((String) null, "MultiSourceHarvester");

        return new MultiSourceHarvester(eiEntity, harvestable, includeGlobals);
    }

}
