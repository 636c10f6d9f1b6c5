/*
 * Tests NodeRegistryService over a private copy of the node-registry.xml resource. Before each
 * test the copy is written to a temporary folder, a properties file naming it under
 * NODE_REGISTRY_FILE is written next to it, and that file is named in the configuration system
 * property; cached configurations are cleared before getInstance, so the singleton loads the copy.
 * After each test, shutDown and a second clear let the next test build a fresh instance. Because
 * the registry works on the copy, the update test can write back to the file without touching the
 * resource. The tests cover status rules, harvest lists, lookups and persistence.
 */
package org.dorrorix.services.nodeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.model.EIURI;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The registry's rules, over a copy of the shipped registry file. */
public class NodeRegistryServiceTest {

    /**
     * JUnit creates this folder anew for each test and deletes it afterwards, along with the
     * registry copy and the properties file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NodeRegistryService registry;

    @Before
    public void copyRegistry() throws Exception {
        File registryFile = folder.newFile("registry.xml");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("node-registry.xml")) {
            // REPLACE_EXISTING is required because newFile has already created an empty file at
            // this path, and Files.copy would otherwise throw FileAlreadyExistsException.
            Files.copy(in, registryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Properties properties = new Properties();
        properties.setProperty(EIAppsPropertyKeys.NODE_REGISTRY_FILE.name(), registryFile.getPath());
        File config = folder.newFile("test.properties");
        try (OutputStream out = new FileOutputStream(config)) {
            properties.store(out, null);
        }
        System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, config.getPath());
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
        // Fetched only after the configuration switch, so the instance reads the copied registry.
        registry = NodeRegistryService.getInstance();
    }

    @After
    public void reset() {
        // shutDown lets the next getInstance build a new instance from the file, which the update
        // test relies on.
        registry.shutDown();
        System.clearProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY);
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
    }

    private static List<String> urls(List<NodeConfig> nodes) {
        List<String> urls = new ArrayList<String>();
        for (NodeConfig node : nodes) {
            urls.add(node.getNodeUrlString());
        }
        return urls;
    }

    @Test
    public void onlyNodesInServiceAreGoodAndHarvested() {
        // OK and UNKNOWN count as good; OUT_OF_SERVICE and null do not.
        assertTrue(NodeStatus.isStatusGood(NodeStatus.STATUS_OK));
        assertTrue(NodeStatus.isStatusGood(NodeStatus.STATUS_UNKNOWN));
        assertFalse(NodeStatus.isStatusGood(NodeStatus.STATUS_OUT_OF_SERVICE));
        assertFalse(NodeStatus.isStatusGood(null));

        // The shipped file holds three node configurations: 8090, 8091 and 8092.
        assertEquals(3, registry.getNodeConfigs().size());
        // 8092 is out of service and is left out of both lists; 8093 is not among the three
        // configurations but is added when the flag is true.
        assertEquals(Arrays.asList("http://127.0.0.1:8090/", "http://127.0.0.1:8091/"), urls(registry.getNodesToHarvest(false)));
        assertEquals(Arrays.asList("http://127.0.0.1:8090/", "http://127.0.0.1:8091/", "http://127.0.0.1:8093/"),
                urls(registry.getNodesToHarvest(true)));
        assertEquals(2, registry.getInstitutionEntities().size());
    }

    @Test
    public void findsNodesByUrlInstitutionAndInstance() {
        NodeConfig east = registry.getNodeConfig("http://127.0.0.1:8092/");
        assertEquals(NodeStatus.STATUS_OUT_OF_SERVICE, east.getNodeStatus());
        // An unknown node URL gives null from both the plain lookup and the marshalled lookup.
        assertNull(registry.getNodeConfig("http://127.0.0.1:9999/"));
        assertNull(registry.getMarshalledNodeConfig("http://127.0.0.1:9999/"));

        // An institution URI resolves to the very NodeConfig object that holds it.
        assertSame(east, registry.getNodeConfigForInstitution(EIURI.create("http://127.0.0.1:8092/i/east")));
        assertEquals("East Biology Center", registry.getInstitutionConfig("http://127.0.0.1:8092/i/east").getLabel());
        assertNull(registry.getInstitutionConfig("http://127.0.0.1:8092/i/west"));
        assertEquals("Shared Resources", registry.getInstitutionConfig("http://127.0.0.1:8093/i/global").getLabel());

        // An instance on 8092 takes that node's out-of-service status, one on 8090 gets OK, and a
        // URI that matches no node gets UNKNOWN.
        assertEquals(NodeStatus.STATUS_OUT_OF_SERVICE, registry.getNodeStatusForInstance(EIURI.create("http://127.0.0.1:8092/i/lab-7")));
        assertEquals(NodeStatus.STATUS_OK, registry.getNodeStatusForInstance(EIURI.create("http://127.0.0.1:8090/i/lab-1")));
        assertEquals(NodeStatus.STATUS_UNKNOWN, registry.getNodeStatusForInstance(EIURI.create("http://example.org/x")));
    }

    @Test
    public void updatesAreWrittenToTheFileAndReadBack() throws Exception {
        // Adds a node at 8094 with one institution, West, that uses the tributary.
        InstitutionConfig west = new InstitutionConfig.InstitutionConfigBuilder("http://127.0.0.1:8094/i/", "West Institute",
                EIURI.create("http://127.0.0.1:8094/i/west")).usesTributary(true).build();
        registry.updateNodeConfig(new NodeConfig.NodeConfigBuilder("http://127.0.0.1:8094/", Collections.singletonList(west)).build());
        NodeConfig south = registry.getNodeConfig("http://127.0.0.1:8091/");
        // Rebuilds 8091 with its existing institutions but out of service; after the reload, 8091
        // still appears once, so the update replaced the entry by URL.
        registry.updateNodeConfig(new NodeConfig.NodeConfigBuilder(south.getNodeUrlString(), south.getInstitutions())
                .nodeStatus(NodeStatus.STATUS_OUT_OF_SERVICE).build());
        registry.updateInstitutionGroupConfig(new InstitutionGroupConfig.InstitutionGroupConfigBuilder("Medical Schools",
                Collections.singleton(west.getInstitutionURI())).build());

        // The old instance is shut down and a new one obtained, so the assertions below check what
        // was written to the file, not what was held in memory.
        registry.shutDown();
        NodeRegistryService reloaded = NodeRegistryService.getInstance();
        // The field is reassigned so that reset() shuts down the reloaded instance.
        registry = reloaded;
        assertEquals(Arrays.asList("http://127.0.0.1:8090/", "http://127.0.0.1:8091/", "http://127.0.0.1:8092/", "http://127.0.0.1:8094/"),
                urls(reloaded.getNodeConfigs()));
        // 8091, now out of service, drops out of the harvest list and the new 8094 joins it.
        assertEquals(Arrays.asList("http://127.0.0.1:8090/", "http://127.0.0.1:8094/"), urls(reloaded.getNodesToHarvest(false)));
        InstitutionConfig read = reloaded.getInstitutionConfig("http://127.0.0.1:8094/i/west");
        assertEquals("West Institute", read.getLabel());
        assertTrue(read.getUsesTributary());
        assertEquals(1, reloaded.getInstitutionGroupConfigs().size());
        // The one group holds three URIs although the update supplied only West's.
        assertEquals(3, reloaded.getInstitutionGroupConfigs().get(0).getInstitutionURIs().size());
    }
}
