package org.dorrorix.utilities;

/**
 * Thrown when a file is found neither as an absolute path nor on the classpath.
 */
public class EIFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public EIFileException(String message) {
        super(message);
    }
}
