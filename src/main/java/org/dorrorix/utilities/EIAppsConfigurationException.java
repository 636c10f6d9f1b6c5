package org.dorrorix.utilities;

/**
 * Thrown when the application's configuration file cannot be found or read.
 */
public class EIAppsConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public EIAppsConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
