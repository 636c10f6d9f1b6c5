package org.dorrorix.utilities;

/**
 * The keys of the application's configuration file; each key is written in the file under its name.
 */
public enum EIAppsPropertyKeys {
    ADMIN_USER_CONF_KEY,
    ADMIN_PASSWORD_CONF_KEY,
    EMAIL_HOST,
    EMAIL_PORT,
    EMAIL_SSL,
    EMAIL_USER,
    EMAIL_PASSWORD,
    EMAIL_POSTMASTER_NAME,
    EMAIL_POSTMASTER_ADDRESS,
    MANUAL_HARVEST_ENABLED,
    USES_GLOBALS,
    UI_CONTENT_SITE_URL,
    UI_CENTRAL_NAVBAR_URL,
    UI_CENTRAL_FOOTERNAV_URL,
    UI_INSTITUTION_NAVBAR_URL,
    IDENTITY_SERVICE_URL
}
