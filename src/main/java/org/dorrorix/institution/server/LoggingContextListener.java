package org.dorrorix.institution.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.utilities.servlet.EILog4jConfigurationManager;

/**
 * Configures log4j when the web application starts and shuts the log manager down when it stops.
 */
public class LoggingContextListener implements ServletContextListener {

    /**
     * Logger for this class
     */
    private static final Log   logger = LogFactory.getLog(LoggingContextListener.class);

    private EILog4jConfigurationManager logConfigMgr;

    /**
     * This gets executed when all context listeners are kicked off. Inits the log4j configuration manager.
     *
     * @param evt Servlet Container data object.
     */
    public void contextInitialized(ServletContextEvent evt) {

        // Logged before setupLog4j, so it uses whatever configuration was active beforehand.
        logger.info("About to initialize logging...");
        logConfigMgr = new EILog4jConfigurationManager(evt);
        logConfigMgr.setupLog4j();
    }

    /**
     * Logging Context Listener destroy call.
     *
     * @param event Servlet Context Event
     */
    public void contextDestroyed(final ServletContextEvent event) {
        // Logged before the manager shuts down, while output can still be written.
        logger.info("About to shutdown: " + logConfigMgr.getClass().getCanonicalName());
        logConfigMgr.shutdownLogManager();
    }

}
