package org.dorrorix.ui.gwt;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The named logger of the GWT pages' widgets, over java.util.logging (which GWT emulates).
 */
public class GWTLogger {

    private final Logger logger;

    private GWTLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public static GWTLogger getLogger(String name) {
        return new GWTLogger(name);
    }

    public void debug(String message) {
        logger.log(Level.FINE, message);
    }
}
