/*
 * Configures log4j from the whole property set that EIAppsConfigurationManager loads, and shuts
 * log4j down. The servlet context event gives the context path for the success message and the
 * container log for failures.
 */
package org.dorrorix.utilities.servlet;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;

/**
 * Sets log4j up from the log4j keys of the mode's configuration file, and shuts it down.
 */
public class EILog4jConfigurationManager {

    private final ServletContextEvent event;

    public EILog4jConfigurationManager(ServletContextEvent event) {
        this.event = event;
    }

    public void setupLog4j() {
        try {
            EIAppsConfiguration config = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration();
            // The configuration is loaded once and shared, so this reads the same Properties
            // object other callers of the manager get.
            PropertyConfigurator.configure(config.getProperties());
            Logger.getLogger(EILog4jConfigurationManager.class).info("log4j configured from " + config.getFileName()
                    + " for " + event.getServletContext().getContextPath());
        } catch (EIAppsConfigurationException e) {
            // When the file cannot be read, log4j has no configuration, so the failure is written
            // to the servlet container's log instead.
            event.getServletContext().log("log4j not configured", e);
        }
    }

    public void shutdownLogManager() {
        LogManager.shutdown();
    }
}
