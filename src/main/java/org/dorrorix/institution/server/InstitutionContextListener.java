/*
 * Ties the institution web application's lifecycle to its services: at startup it fetches the
 * polling data harvester bean from the Spring web application context and keeps it in a field, the
 * only state the two callbacks share. At shutdown it calls shutdown on the Solr configuration,
 * then the authentication manager singleton, then the harvester's data harvester, and finally the
 * connection manager singleton.
 */
package org.dorrorix.institution.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.solr.DorroRixSolrConfig;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The Servlet Context Listener for the Institution Context
 */
public class InstitutionContextListener implements ServletContextListener {
    /**
     * Logger for this class
     */
    private static final Log logger = LogFactory.getLog(InstitutionContextListener.class);
    /**
     * Stays null if startup never reached the assignment below, which is why shutdown checks it
     * before use.
     */
    private AsyncPollingDataHarvester asyncDataHarvester;

    /**
     * Looks up the asynchronous data harvester from the web application context.
     *
     * @param event
     */
    public void contextInitialized(final ServletContextEvent event) {
        WebApplicationContext iCtx = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        // Lookup by type fails with a Spring exception when no bean, or more than one bean, of
        // this type is defined.
        asyncDataHarvester = iCtx.getBean(AsyncPollingDataHarvester.class);
    }

    /**
     * Shutdown the InstitutionContext
     * @param event
     */
    public void contextDestroyed(final ServletContextEvent event) {
        logger.info("About to shutdown Solr CoreContainer for Institution if embedded Solr.");
        WebApplicationContext iCtx = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        DorroRixSolrConfig solrConfig = iCtx.getBean(DorroRixSolrConfig.class);
        solrConfig.shutdown();
        AuthenticationManager.getInstance().shutdown();
        // Catching both Exception and Error keeps a failing harvester shutdown from skipping the
        // connection manager shutdown and the final log line.
        try {
            if (asyncDataHarvester != null) {
                asyncDataHarvester.getDataHarvester().shutdown();
            }
        } catch (Exception e) {
            logger.error("Error shutting down institutional search.", e);
        } catch (Error e) {
            logger.error("Error shutting down institutional search.", e);
        }
        ConnectionManager.getInstance().shutDown();
        logger.info("Shutdown of institutional search complete.");
    }

}
