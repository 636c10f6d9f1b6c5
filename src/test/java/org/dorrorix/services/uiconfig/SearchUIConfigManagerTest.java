/*
 * Builds the web application of one mode, hands that mode's bean to SearchUIConfigManager, and
 * reads the resulting settings through the SearchUIConfig singleton. An institution node knows
 * only its own institution. Central mode maps instance URIs to the institutions in service and
 * groups those institutions. Each test shuts the node registry down inside the try block, before
 * the application is closed.
 */
package org.dorrorix.services.uiconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dorrorix.ModeWebApp;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.nodeinfo.LocalNodeService;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.Test;

/** The search UI settings as each mode's beans fill them. */
public class SearchUIConfigManagerTest {

    /**
     * An instance served on port 8091: the institution node has no label for it, but central mode
     * maps it to South Medical College.
     */
    private static final EIURI SOUTH_LAB = EIURI.create("http://127.0.0.1:8091/i/lab-2");

    @Test
    public void aNodeShowsItsOwnInstitution() throws Exception {
        try (ModeWebApp app = new ModeWebApp("institution")) {
            LocalNodeService localNode = app.getSpringContext().getBean(LocalNodeService.class);
            SearchUIConfigManager.initializeInstitutionUI(localNode);
            SearchUIConfig config = SearchUIConfig.getInstance();

            assertFalse(config.isCentral());
            assertEquals("North Research Institute", config.getInstitutionConfig().getLabel());
            assertEquals("North Research Institute", app.getSpringContext().getBean(InstitutionRegistry.class).getInstitution().getLabel());
            assertEquals("Shared Resources", localNode.getGlobalInstitution().getLabel());
            assertEquals("/images/north-logo.svg", config.getLogoSrc(EIURI.create("http://127.0.0.1:8090/i/lab-1")));
            // The institution node returns no label for an instance of another node.
            assertNull(config.getInstitutionLabelFromInstance(SOUTH_LAB));
            assertTrue(config.getExternalContent(EIAppsPropertyKeys.UI_INSTITUTION_NAVBAR_URL).contains("id=\"institutionName_container\""));
            assertFalse(config.hasSystemUser());
            // The registry is reached through its static instance here, because this test holds no
            // bean of it.
            NodeRegistryService.getInstance().shutDown();
        }
    }

    @Test
    public void centralShowsTheInstitutionsInServiceAndGroups() throws Exception {
        try (ModeWebApp app = new ModeWebApp("central")) {
            NodeRegistryService registry = app.getSpringContext().getBean(NodeRegistryService.class);
            SearchUIConfigManager.initializeCentralUI(registry);
            SearchUIConfig config = SearchUIConfig.getInstance();

            assertTrue(config.isCentral());
            // Central mode has no institution of its own.
            assertNull(config.getInstitutionConfig());
            // Two institutions are known, and the reverse map finds one of them by its label.
            assertEquals(2, config.getInstURItoInstLabel().size());
            assertEquals(EIURI.create("http://127.0.0.1:8091/i/south"), config.getInstLabelToURIMap().get("South Medical College"));
            assertEquals("South Medical College", config.getInstitutionLabelFromInstance(SOUTH_LAB));
            assertTrue(config.getUsesTributary(SOUTH_LAB));
            assertEquals("Medical Schools", config.getInstitutionGroupConfigs().get(0).getDisplayName());
            assertEquals("/search", config.getCentralSearchUrl());
            registry.shutDown();
        }
    }
}
