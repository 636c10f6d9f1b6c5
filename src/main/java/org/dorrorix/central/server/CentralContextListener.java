/*
 * Ties central search's lifetime to the servlet context. At startup it looks up the harvester and
 * node registry beans from the Spring web context and keeps them in fields. At shutdown it stops,
 * in order, the Solr config bean, the authentication manager, the harvester, the connection
 * manager and the node registry. contextInitialized must run first, because contextDestroyed uses
 * nodeRegistry without a null check.
 */
package org.dorrorix.central.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.solr.DorroRixSolrConfig;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CentralContextListener implements ServletContextListener
{

	private static final Log logger = LogFactory.getLog(CentralContextListener.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	private AsyncPollingDataHarvester asyncDataHarvester;
	private NodeRegistryService nodeRegistry;

	
	@Override
	public void contextInitialized(ServletContextEvent evt) {

		//keep the beans needed during shutdown
		final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(evt.getServletContext());
		// Looked up once at startup so shutdown can reach these beans directly; only the harvester
		// is null-checked later.
		asyncDataHarvester = ctx.getBean(AsyncPollingDataHarvester.class);
		nodeRegistry = ctx.getBean(NodeRegistryService.class);

	}

	@Override
	public void contextDestroyed(ServletContextEvent evt) {


		logger.info("About to shutdown Solr CoreContainer for Central if embedded Solr.");
		//find/cast bean to shutdown.

		
		final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(evt.getServletContext());
		DorroRixSolrConfig solrConfig = ctx.getBean(DorroRixSolrConfig.class);
		solrConfig.shutdown();
		//TODO - should this be done by Spring?
		AuthenticationManager.getInstance().shutdown();
		// Catching both Exception and Error keeps a harvester failure from skipping the connection
		// manager and node registry shutdown below.
		try
		{
			if (null != asyncDataHarvester)
				asyncDataHarvester.shutdown();
		}
		catch(Exception err)
		{
			logger.warn("Error shutting down central search." + err.getMessage());
			// DEBUG is read once when the class loads, so turning on debug logging later does not
			// log these errors.
			if (DEBUG)
				logger.debug(err);
		}
		catch(Error err)
		{
			logger.warn("Error shutting down central search." + err.getMessage());
			if (DEBUG)
				logger.debug(err);
		}
		
		//clean up the connections held by the ConnectionManager
		final ConnectionManager connMgr = ConnectionManager.getInstance();
		connMgr.shutDown();
		nodeRegistry.shutDown();
		logger.info("Shutdown of central search complete.");


	}

}
