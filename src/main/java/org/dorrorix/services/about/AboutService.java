package org.dorrorix.services.about;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The application's version and information, read from the dorrorix-about.properties that the
 * build fills in; as a JAX-RS resource, information at its path and the version at "version".
 */
public class AboutService {

    private static final String ABOUT_FILE = "dorrorix-about.properties";

    private final Properties about = new Properties();

    public AboutService() {
        try (InputStream in = AboutService.class.getClassLoader().getResourceAsStream(ABOUT_FILE)) {
            about.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + ABOUT_FILE, e);
        }
    }

    /** The version, e.g. "1.0-SNAPSHOT". */
    @GET
    @Path("version")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAppVersion() {
        return about.getProperty("app.version");
    }

    /** Name, version and build time, e.g. "Dorrorix 1.0-SNAPSHOT (built 2024-05-01T10:00:00Z)". */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getAppInformation() {
        return about.getProperty("app.name") + " " + getAppVersion() + " (built " + about.getProperty("app.built") + ")";
    }
}
