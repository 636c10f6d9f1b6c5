package org.dorrorix.services.uiconfig;

import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * Reads single settings of the mode's configuration file for the servlets and Spring configurations.
 */
public class CommonUIConfigManager {

    private CommonUIConfigManager() {
    }

    /**
     * The value of the key, or null when the file does not hold it.
     *
     * @throws IllegalStateException if the configuration file cannot be read
     */
    public static String getConfigurationProperty(EIAppsPropertyKeys key) {
        try {
            return EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration().getConfigurationProperty(key);
        } catch (EIAppsConfigurationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
