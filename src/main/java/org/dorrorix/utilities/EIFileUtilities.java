package org.dorrorix.utilities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * File helpers shared by the servlets and services.
 */
public final class EIFileUtilities {

    private EIFileUtilities() {
    }

    /**
     * Opens the file at the given path if it exists there, else the resource of that name on the classpath.
     */
    public static InputStream openAbsoluteOrRelativeFile(ClassLoader loader, String path) throws EIFileException {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            InputStream in = loader.getResourceAsStream(path);
            if (in == null) {
                throw new EIFileException("File not found: " + path);
            }
            return in;
        }
    }
}
