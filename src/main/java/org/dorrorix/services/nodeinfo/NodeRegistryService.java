package org.dorrorix.services.nodeinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.dorrorix.utilities.EIFileException;

/**
 * The node registry: the nodes of the network, read from the XML file named by
 * {@link EIAppsPropertyKeys#NODE_REGISTRY_FILE} and written back on each update. One instance is
 * shared ({@link #getInstance()}), and it is also the Spring bean.
 */
public class NodeRegistryService implements NodeRegistryInterface, Harvestable {

    private static final Log log = LogFactory.getLog(NodeRegistryService.class);

    private static NodeRegistryService instance;

    private final String fileName;
    private final NodeRegistry registry;

    private NodeRegistryService(String fileName) throws EIFileException, JAXBException {
        this.fileName = fileName;
        this.registry = NodeRegistry.read(fileName);
        log.info("Node registry read from " + fileName + ": " + registry.getNodes().size() + " nodes");
    }

    /** The shared registry, read from its file on the first call after start or {@link #shutDown()}. */
    public static synchronized NodeRegistryService getInstance() throws EIFileException, JAXBException {
        if (instance == null) {
            String file;
            try {
                file = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration()
                        .getConfigurationProperty(EIAppsPropertyKeys.NODE_REGISTRY_FILE);
            } catch (EIAppsConfigurationException e) {
                throw new EIFileException("No configuration for the node registry: " + e.getMessage());
            }
            if (file == null) {
                throw new EIFileException("The configuration names no " + EIAppsPropertyKeys.NODE_REGISTRY_FILE);
            }
            instance = new NodeRegistryService(file);
        }
        return instance;
    }

    /** Drops the shared registry, so the next {@link #getInstance()} reads the file again. */
    public void shutDown() {
        synchronized (NodeRegistryService.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public synchronized List<NodeConfig> getNodeConfigs() {
        return new ArrayList<NodeConfig>(registry.getNodes());
    }

    @Override
    public synchronized NodeConfig getGlobalNodeConfig() {
        return registry.getGlobalNode();
    }

    @Override
    public synchronized List<InstitutionConfig> getInstitutionConfigs() {
        List<InstitutionConfig> institutions = new ArrayList<InstitutionConfig>();
        for (NodeConfig node : registry.getNodes()) {
            if (NodeStatus.isStatusGood(node.getNodeStatus())) {
                institutions.addAll(node.getInstitutions());
            }
        }
        return institutions;
    }

    /** The institutions of the nodes in service, as URI and label. */
    public List<EIEntity> getInstitutionEntities() {
        List<EIEntity> entities = new ArrayList<EIEntity>();
        for (InstitutionConfig institution : getInstitutionConfigs()) {
            entities.add(EIEntity.create(institution.getInstitutionURI(), institution.getLabel()));
        }
        return entities;
    }

    @Override
    public synchronized List<InstitutionGroupConfig> getInstitutionGroupConfigs() {
        return new ArrayList<InstitutionGroupConfig>(registry.getGroups());
    }

    @Override
    public synchronized List<NodeConfig> getNodesToHarvest(boolean includeGlobals) {
        List<NodeConfig> nodes = new ArrayList<NodeConfig>();
        for (NodeConfig node : registry.getNodes()) {
            if (NodeStatus.isStatusGood(node.getNodeStatus())) {
                nodes.add(node);
            }
        }
        if (includeGlobals && registry.getGlobalNode() != null) {
            nodes.add(registry.getGlobalNode());
        }
        return nodes;
    }

    /** The node of the given URL (the global node too), or null. */
    public synchronized NodeConfig getNodeConfig(String nodeUrl) {
        for (NodeConfig node : allNodes()) {
            if (node.getNodeUrlString().equals(nodeUrl)) {
                return node;
            }
        }
        return null;
    }

    /** The node serving the institution of the given URI, or null. */
    public synchronized NodeConfig getNodeConfigForInstitution(EIURI institutionUri) {
        for (NodeConfig node : allNodes()) {
            for (InstitutionConfig institution : node.getInstitutions()) {
                if (institution.getInstitutionURI().equals(institutionUri)) {
                    return node;
                }
            }
        }
        return null;
    }

    /** The institution of the given URI, on any node, or null. */
    public synchronized InstitutionConfig getInstitutionConfig(String institutionUri) {
        NodeConfig node = getNodeConfigForInstitution(EIURI.create(institutionUri));
        if (node == null) {
            return null;
        }
        for (InstitutionConfig institution : node.getInstitutions()) {
            if (institution.getInstitutionURI().toString().equals(institutionUri)) {
                return institution;
            }
        }
        return null;
    }

    /**
     * The status of the node whose institution's namespace the instance URI starts with, or
     * {@link NodeStatus#STATUS_UNKNOWN} when no institution holds it.
     */
    public synchronized NodeStatus getNodeStatusForInstance(EIURI instanceUri) {
        String uri = instanceUri.toString();
        for (NodeConfig node : allNodes()) {
            for (InstitutionConfig institution : node.getInstitutions()) {
                String namespace = institution.getNamespace();
                if (namespace != null && !namespace.isEmpty() && uri.startsWith(namespace)) {
                    return node.getNodeStatus();
                }
            }
        }
        return NodeStatus.STATUS_UNKNOWN;
    }

    /** Replaces the node of the same URL, or adds it at the end, and writes the file. */
    public synchronized void updateNodeConfig(NodeConfig node) throws EIFileException, JAXBException {
        List<NodeConfig> nodes = registry.getNodes();
        int index = 0;
        while (index < nodes.size() && !nodes.get(index).getNodeUrlString().equals(node.getNodeUrlString())) {
            index++;
        }
        if (index == nodes.size()) {
            nodes.add(node);
        } else {
            nodes.set(index, node);
        }
        registry.write(fileName);
    }

    /**
     * Adds the group's institutions to the group of the same display name, or adds the group, and
     * writes the file.
     */
    public synchronized void updateInstitutionGroupConfig(InstitutionGroupConfig group) throws EIFileException, JAXBException {
        List<InstitutionGroupConfig> groups = registry.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            InstitutionGroupConfig existing = groups.get(i);
            if (existing.getDisplayName().equals(group.getDisplayName())) {
                Set<EIURI> uris = existing.getInstitutionURIs();
                uris.addAll(group.getInstitutionURIs());
                group = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(group.getDisplayName(), uris).build();
                groups.set(i, group);
                registry.write(fileName);
                return;
            }
        }
        groups.add(group);
        registry.write(fileName);
    }

    /** The XML of the whole registry, or null if it cannot be written. */
    public synchronized String getMarshalledNodeRegistry() {
        return marshal(registry);
    }

    /** The XML of the node of the given URL, or null for an unknown node. */
    public synchronized String getMarshalledNodeConfig(String nodeUrl) {
        NodeConfig node = getNodeConfig(nodeUrl);
        return node == null ? null : marshal(node);
    }

    private String marshal(Object registryOrNode) {
        try {
            return NodeRegistry.toXml(registryOrNode);
        } catch (JAXBException e) {
            log.error("Cannot write the registry's XML", e);
            return null;
        }
    }

    private List<NodeConfig> allNodes() {
        List<NodeConfig> nodes = new ArrayList<NodeConfig>(registry.getNodes());
        if (registry.getGlobalNode() != null) {
            nodes.add(registry.getGlobalNode());
        }
        return nodes;
    }
}
