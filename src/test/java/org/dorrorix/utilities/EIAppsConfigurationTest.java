/*
 * Tests configuration loading through the manager singleton. The file is chosen by a system
 * property, and the manager's cached configurations are cleared so that the next getConfiguration
 * reads the newly named file. After every test the property and cache are reset, so no test sees
 * another's file. The tests check keys read from each mode's file, absent keys, and the error for
 * a missing file.
 */
package org.dorrorix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.dorrorix.utilities.EIAppsConfiguration.EIAppsConfigurationManager;
import org.junit.After;
import org.junit.Test;

public class EIAppsConfigurationTest {

    @After
    public void reset() {
        System.clearProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY);
        // Without clearing, the cached configuration of the last test would survive into the next
        // one.
        EIAppsConfigurationManager.getInstance().clearConfigurations();
    }

    private EIAppsConfiguration load(String file) throws EIAppsConfigurationException {
        System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, file);
        // The manager caches what it loads, so the cache is cleared after setting the property or
        // the previous file would be returned.
        EIAppsConfigurationManager.getInstance().clearConfigurations();
        return EIAppsConfigurationManager.getInstance().getConfiguration();
    }

    @Test
    public void eachModeFileIsReadWithItsKeys() throws Exception {
        EIAppsConfiguration central = load("dorrorix-central.properties");
        assertEquals("admin", central.getConfigurationProperty(EIAppsPropertyKeys.ADMIN_USER_CONF_KEY));
        assertTrue(central.getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.MANUAL_HARVEST_ENABLED));
        assertFalse(central.getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.USES_GLOBALS));

        // The institution file has no admin user key: containsPropertyKey is false, the value is
        // null and the boolean reading is false.
        EIAppsConfiguration institution = load("dorrorix-institution.properties");
        assertFalse(institution.containsPropertyKey(EIAppsPropertyKeys.ADMIN_USER_CONF_KEY));
        assertNull(institution.getConfigurationProperty(EIAppsPropertyKeys.ADMIN_USER_CONF_KEY));
        assertFalse(institution.getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.ADMIN_USER_CONF_KEY));
    }

    @Test
    public void missingFileIsAConfigurationError() {
        try {
            // A name that is not found must throw a configuration exception whose message names
            // the file.
            load("no-such-dorrorix.properties");
            fail("a missing file must not load");
        } catch (EIAppsConfigurationException e) {
            assertTrue(e.getMessage().contains("no-such-dorrorix.properties"));
        }
    }
}
