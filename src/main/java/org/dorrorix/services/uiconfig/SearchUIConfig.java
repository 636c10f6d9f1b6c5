package org.dorrorix.services.uiconfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * The settings of the search pages, used by the servlets and sent to the search client: analytics
 * id, URLs, login and system user, the institutions with their groups and logos, and the external
 * content (navigation bars, footer) by the key naming it. {@link SearchUIConfigManager} fills the
 * shared instance on the server; the system user's name and password are not sent to the client.
 */
public class SearchUIConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private static SearchUIConfig instance;

    boolean central;
    String analyticsId = "";
    String searchBarJavascriptUrl = "";
    String centralSearchUrl = "";
    String browseUrl = "";
    String contentSiteUrl = "";
    String logoutUrl = "";
    String eiLogoLinkUrl = "";
    String tributaryMoreInfoUrl = "";
    String termsOfServiceUrl = "";
    boolean requiresLogin;
    transient String systemUser;
    transient String systemPw;
    /** This node's institution; null in central mode. */
    InstitutionConfig institutionConfig;
    ArrayList<InstitutionConfig> institutions = new ArrayList<InstitutionConfig>();
    ArrayList<InstitutionGroupConfig> institutionGroupConfigs = new ArrayList<InstitutionGroupConfig>();
    HashMap<EIURI, String> instURItoInstLabel = new HashMap<EIURI, String>();
    HashMap<String, EIURI> instLabelToURI = new HashMap<String, EIURI>();
    ArrayList<EIEntity> selectedCategoryAll = new ArrayList<EIEntity>();
    ArrayList<EIEntity> selectedCategoryFiltered = new ArrayList<EIEntity>();
    HashMap<EIAppsPropertyKeys, String> externalContent = new HashMap<EIAppsPropertyKeys, String>();

    public SearchUIConfig() {
    }

    /** The shared instance; empty until {@link SearchUIConfigManager} fills it. */
    public static synchronized SearchUIConfig getInstance() {
        if (instance == null) {
            instance = new SearchUIConfig();
        }
        return instance;
    }

    public boolean isCentral() {
        return central;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getSearchBarJavascriptUrl() {
        return searchBarJavascriptUrl;
    }

    public String getCentralSearchUrl() {
        return centralSearchUrl;
    }

    public String getBrowseUrl() {
        return browseUrl;
    }

    public String getContentSiteUrl() {
        return contentSiteUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getEiLogoLinkUrl() {
        return eiLogoLinkUrl;
    }

    public String getTributaryMoreInfoUrl() {
        return tributaryMoreInfoUrl;
    }

    public String getTermsOfServiceUrl() {
        return termsOfServiceUrl;
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }

    /** True when both a system user and its password are configured. */
    public boolean hasSystemUser() {
        return systemUser != null && systemUser.length() > 0 && systemPw != null && systemPw.length() > 0;
    }

    public String getSystemUser() {
        return systemUser;
    }

    public String getSystemPw() {
        return systemPw;
    }

    public InstitutionConfig getInstitutionConfig() {
        return institutionConfig;
    }

    public List<InstitutionGroupConfig> getInstitutionGroupConfigs() {
        return institutionGroupConfigs;
    }

    public Map<EIURI, String> getInstURItoInstLabel() {
        return instURItoInstLabel;
    }

    public Map<String, EIURI> getInstLabelToURIMap() {
        return instLabelToURI;
    }

    public List<EIEntity> getSelectedCategoryAll() {
        return selectedCategoryAll;
    }

    public List<EIEntity> getSelectedCategoryFiltered() {
        return selectedCategoryFiltered;
    }

    /** The content read from the file or URL that the key names; "" when there is none. */
    public String getExternalContent(EIAppsPropertyKeys key) {
        String content = externalContent.get(key);
        return content == null ? "" : content;
    }

    /** Whether the institution holding the instance uses the tributary contact form; null if none holds it. */
    public Boolean getUsesTributary(EIURI instanceURI) {
        InstitutionConfig institution = getInstitutionOfInstance(instanceURI);
        return institution == null ? null : Boolean.valueOf(institution.getUsesTributary());
    }

    /** The logo of the institution holding the instance; null if none holds it. */
    public String getLogoSrc(EIURI instanceURI) {
        InstitutionConfig institution = getInstitutionOfInstance(instanceURI);
        return institution == null ? null : institution.getLogoSource();
    }

    /** The label of the institution holding the instance; null if none holds it. */
    public String getInstitutionLabelFromInstance(EIURI instanceURI) {
        InstitutionConfig institution = getInstitutionOfInstance(instanceURI);
        return institution == null ? null : institution.getLabel();
    }

    /** The institution whose namespace the instance URI starts with. */
    private InstitutionConfig getInstitutionOfInstance(EIURI instanceURI) {
        String uri = instanceURI.toString();
        for (InstitutionConfig institution : institutions) {
            String namespace = institution.getNamespace();
            if (namespace != null && namespace.length() > 0 && uri.startsWith(namespace)) {
                return institution;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return (central ? "central" : "institution") + " search UI, institutions " + institutions;
    }
}
