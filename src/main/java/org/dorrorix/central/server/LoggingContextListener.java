/*
 * Sets up Log4j through the configuration manager when the servlet context starts, and shuts its
 * log manager down when the context is destroyed.
 */
package org.dorrorix.central.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.utilities.servlet.EILog4jConfigurationManager;

public class LoggingContextListener implements ServletContextListener
{

	private static final Log logger = LogFactory.getLog(LoggingContextListener.class);
	private EILog4jConfigurationManager logConfigMgr;
	
	@Override
	public void contextInitialized(ServletContextEvent evt) 
	{
		logger.info("About to initialize logging...");
		logConfigMgr = new EILog4jConfigurationManager(evt);
		logConfigMgr.setupLog4j();

	}

	@Override
	public void contextDestroyed(ServletContextEvent evt) 
	{

		
		// logConfigMgr is only assigned in contextInitialized, so this assumes startup completed;
		// otherwise this line throws.
		logger.info("About to shutdown: " + logConfigMgr.getClass().getCanonicalName());
		logConfigMgr.shutdownLogManager();

	}


}
