package org.dorrorix.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the running mode (central or institution), read from one configuration file. The file is
 * named by the system property {@value #CONFIG_FILE_PROPERTY}, as a path or a classpath resource.
 */
public class EIAppsConfiguration {

    public static final String CONFIG_FILE_PROPERTY = "org.dorrorix.config";
    public static final String DEFAULT_CONFIG_FILE = "dorrorix-institution.properties";

    private final String fileName;
    private final Properties properties;

    EIAppsConfiguration(String fileName, Properties properties) {
        this.fileName = fileName;
        this.properties = properties;
    }

    public String getFileName() {
        return fileName;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean containsPropertyKey(EIAppsPropertyKeys key) {
        return properties.containsKey(key.name());
    }

    /** The value of the key, or null when the file does not hold it. */
    public String getConfigurationProperty(EIAppsPropertyKeys key) {
        return properties.getProperty(key.name());
    }

    /** True only when the value is "true", in any case. */
    public Boolean getConfigurationPropertyAsBoolean(EIAppsPropertyKeys key) {
        return Boolean.valueOf(getConfigurationProperty(key));
    }

    /**
     * Loads the configuration once and hands out the loaded one.
     */
    public static final class EIAppsConfigurationManager {

        private static final EIAppsConfigurationManager INSTANCE = new EIAppsConfigurationManager();

        private EIAppsConfiguration configuration;

        private EIAppsConfigurationManager() {
        }

        public static EIAppsConfigurationManager getInstance() {
            return INSTANCE;
        }

        public synchronized EIAppsConfiguration getConfiguration() throws EIAppsConfigurationException {
            if (configuration == null) {
                String fileName = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
                Properties properties = new Properties();
                try (InputStream in = EIFileUtilities.openAbsoluteOrRelativeFile(getClass().getClassLoader(), fileName)) {
                    properties.load(in);
                } catch (EIFileException | IOException e) {
                    throw new EIAppsConfigurationException("Cannot read configuration file " + fileName, e);
                }
                configuration = new EIAppsConfiguration(fileName, properties);
            }
            return configuration;
        }

        /** Forgets the loaded configuration, so the next call reads the file again. */
        public synchronized void clearConfigurations() {
            configuration = null;
        }
    }
}
