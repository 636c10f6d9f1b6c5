package org.dorrorix.services.uiconfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.dorrorix.services.nodeinfo.NodeRegistryInterface;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.dorrorix.utilities.EIFileException;
import org.dorrorix.utilities.EIFileUtilities;

/**
 * Fills the shared {@link SearchUIConfig} from the configuration file and, in central mode, from
 * the node registry, or, on a node, from the local node.
 */
public class SearchUIConfigManager {

    private static final Log log = LogFactory.getLog(SearchUIConfigManager.class);

    /** The keys naming a file or URL whose content the pages include. */
    private static final EIAppsPropertyKeys[] EXTERNAL_CONTENT_KEYS = {
            EIAppsPropertyKeys.UI_CENTRAL_NAVBAR_URL,
            EIAppsPropertyKeys.UI_CENTRAL_FOOTERNAV_URL,
            EIAppsPropertyKeys.UI_INSTITUTION_NAVBAR_URL};

    /** The name of the group of all institutions, as the collection popup knows it. */
    private static final String ALL_COLLECTIONS = "All Collections";

    private SearchUIConfigManager() {
    }

    /** Central search: the institutions of the registry's nodes in service and its groups. */
    public static synchronized void initializeCentralUI(NodeRegistryInterface registry) {
        SearchUIConfig config = SearchUIConfig.getInstance();
        initializeCommon(config);
        config.central = true;
        config.institutionConfig = null;
        setInstitutions(config, registry.getInstitutionConfigs());
        config.institutionGroupConfigs.clear();
        config.institutionGroupConfigs.addAll(registry.getInstitutionGroupConfigs());
        // the group that the collection popup shows last and open: every institution in service
        config.institutionGroupConfigs.add(new InstitutionGroupConfig.InstitutionGroupConfigBuilder(ALL_COLLECTIONS,
                new LinkedHashSet<EIURI>(config.instURItoInstLabel.keySet())).build());
    }

    /** A node's search: its own institution, and no groups. */
    public static synchronized void initializeInstitutionUI(LocalNodeInterface localNode) {
        SearchUIConfig config = SearchUIConfig.getInstance();
        initializeCommon(config);
        config.central = false;
        config.institutionConfig = localNode.getLocalInstitution();
        setInstitutions(config, List.of(localNode.getLocalInstitution()));
        config.institutionGroupConfigs.clear();
    }

    private static void initializeCommon(SearchUIConfig config) {
        config.analyticsId = value(EIAppsPropertyKeys.UI_ANALYTICS_ID);
        config.searchBarJavascriptUrl = value(EIAppsPropertyKeys.UI_SEARCHBAR_JAVASCRIPT_URL);
        config.centralSearchUrl = value(EIAppsPropertyKeys.UI_CENTRAL_SEARCH_URL);
        config.browseUrl = value(EIAppsPropertyKeys.UI_BROWSE_URL);
        config.contentSiteUrl = value(EIAppsPropertyKeys.UI_CONTENT_SITE_URL);
        config.logoutUrl = value(EIAppsPropertyKeys.UI_LOGOUT_URL);
        config.eiLogoLinkUrl = value(EIAppsPropertyKeys.UI_LOGO_LINK_URL);
        config.tributaryMoreInfoUrl = value(EIAppsPropertyKeys.UI_TRIBUTARY_MORE_INFO_URL);
        config.termsOfServiceUrl = value(EIAppsPropertyKeys.UI_TERMS_OF_SERVICE_URL);
        config.requiresLogin = Boolean.parseBoolean(value(EIAppsPropertyKeys.SEARCH_REQUIRES_LOGIN));
        config.systemUser = value(EIAppsPropertyKeys.SEARCH_SYSTEM_USER);
        config.systemPw = value(EIAppsPropertyKeys.SEARCH_SYSTEM_PASSWORD);
        config.externalContent.clear();
        for (EIAppsPropertyKeys key : EXTERNAL_CONTENT_KEYS) {
            config.externalContent.put(key, readContent(value(key)));
        }
    }

    private static void setInstitutions(SearchUIConfig config, List<InstitutionConfig> institutions) {
        config.institutions.clear();
        config.institutions.addAll(institutions);
        config.instURItoInstLabel.clear();
        config.instLabelToURI.clear();
        for (InstitutionConfig institution : institutions) {
            config.instURItoInstLabel.put(institution.getInstitutionURI(), institution.getLabel());
            config.instLabelToURI.put(institution.getLabel(), institution.getInstitutionURI());
        }
    }

    /** The setting, or "" when the file does not hold it. */
    private static String value(EIAppsPropertyKeys key) {
        String value = CommonUIConfigManager.getConfigurationProperty(key);
        return value == null ? "" : value;
    }

    /** The content at the URL, or of the file at the path or on the classpath; "" if there is none. */
    private static String readContent(String location) {
        if (location.isEmpty()) {
            return "";
        }
        try (InputStream in = open(location)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | EIFileException e) {
            log.warn("Cannot read the content of " + location + ": " + e.getMessage());
            return "";
        }
    }

    private static InputStream open(String location) throws IOException, EIFileException {
        try {
            return new URL(location).openStream();
        } catch (MalformedURLException e) {
            return EIFileUtilities.openAbsoluteOrRelativeFile(SearchUIConfigManager.class.getClassLoader(), location);
        }
    }
}
