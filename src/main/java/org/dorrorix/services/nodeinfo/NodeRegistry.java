package org.dorrorix.services.nodeinfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.utilities.EIFileException;
import org.dorrorix.utilities.EIFileUtilities;

/**
 * The registry XML file as read and written: the global node, the nodes and the institution
 * groups. The local node's file has the same form, holding only that node.
 */
@XmlRootElement(name = "nodeRegistry")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"globalNode", "nodes", "groups"})
class NodeRegistry {

    private static JAXBContext jaxbContext;

    private NodeConfig globalNode;

    @XmlElementWrapper(name = "nodeList")
    @XmlElement(name = "node")
    private List<NodeConfig> nodes = new ArrayList<NodeConfig>();

    @XmlElementWrapper(name = "institutionGroups")
    @XmlElement(name = "group")
    private List<InstitutionGroupConfig> groups = new ArrayList<InstitutionGroupConfig>();

    NodeConfig getGlobalNode() {
        return globalNode;
    }

    List<NodeConfig> getNodes() {
        return nodes;
    }

    List<InstitutionGroupConfig> getGroups() {
        return groups;
    }

    /** Reads the file at the given path, or the classpath resource of that name. */
    static NodeRegistry read(String fileName) throws EIFileException, JAXBException {
        try (InputStream in = EIFileUtilities.openAbsoluteOrRelativeFile(NodeRegistry.class.getClassLoader(), fileName)) {
            return (NodeRegistry) context().createUnmarshaller().unmarshal(in);
        } catch (IOException e) {
            throw new EIFileException("Cannot read " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Writes this registry to the file it was read from: the file at the given path, or the
     * classpath resource of that name when that is a plain file.
     */
    void write(String fileName) throws EIFileException, JAXBException {
        File file = new File(fileName);
        if (!file.isFile()) {
            URL url = NodeRegistry.class.getClassLoader().getResource(fileName);
            if (url == null || !"file".equals(url.getProtocol())) {
                throw new EIFileException("Cannot write " + fileName + ": not a file");
            }
            try {
                file = new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new EIFileException("Cannot write " + fileName + ": " + e.getMessage());
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            marshaller().marshal(this, out);
        } catch (IOException e) {
            throw new EIFileException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    /** The XML of the given registry or node. */
    static String toXml(Object registryOrNode) throws JAXBException {
        StringWriter writer = new StringWriter();
        marshaller().marshal(registryOrNode, writer);
        return writer.toString();
    }

    private static Marshaller marshaller() throws JAXBException {
        Marshaller marshaller = context().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        return marshaller;
    }

    private static synchronized JAXBContext context() throws JAXBException {
        if (jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(NodeRegistry.class, NodeConfig.class);
        }
        return jaxbContext;
    }
}
