/*
 * Holds a node's registry record in a form that JAXB reads and writes by field, in the element
 * order of propOrder, and that GWT can serialize. Code builds one through NodeConfigBuilder, whose
 * build copies the institution list and leaves both statuses unknown unless they are set. JAXB and
 * GWT use the protected constructor instead and fill the fields directly. getInstitutions returns
 * the stored list, so a change to that list changes the config.
 */
package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One node of the registry: the URL of its repository, the institutions it serves, its status and
 * what it last reported (time, software and ontology versions). Read from and written to the
 * registry XML.
 */
@XmlRootElement(name = "node")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "node", propOrder = {"nodeUrl", "institutions", "nodeStatus", "sparqlerStatus",
        "lastHeardFrom", "softwareVersion", "ontologyVersion"})
public class NodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeUrl;

    // Empty from the start, so a config made by the protected constructor holds an empty list, not
    // null, until it is filled.
    @XmlElementWrapper(name = "institutions")
    @XmlElement(name = "institution")
    private List<InstitutionConfig> institutions = new ArrayList<InstitutionConfig>();

    // Null only when a builder call passes null or the XML lacks the element;
    // NodeStatus.isStatusGood counts null as not good.
    private NodeStatus nodeStatus;
    private SparqlerStatus sparqlerStatus;
    private Date lastHeardFrom;
    private String softwareVersion;
    private String ontologyVersion;

    /** For JAXB and GWT serialization; callers use {@link NodeConfigBuilder}. */
    protected NodeConfig() {
    }

    private NodeConfig(NodeConfigBuilder builder) {
        this.nodeUrl = builder.nodeUrl;
        // Copies the builder's list, so later changes to the caller's list do not reach the
        // config; a null list throws NullPointerException here.
        this.institutions = new ArrayList<InstitutionConfig>(builder.institutions);
        this.nodeStatus = builder.nodeStatus;
        this.sparqlerStatus = builder.sparqlerStatus;
        this.lastHeardFrom = builder.lastHeardFrom;
        this.softwareVersion = builder.softwareVersion;
        this.ontologyVersion = builder.ontologyVersion;
    }

    /** The base URL of the node's repository. */
    public String getNodeUrlString() {
        return nodeUrl;
    }

    public List<InstitutionConfig> getInstitutions() {
        // This is the stored list itself, not a copy.
        return institutions;
    }

    public NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    public SparqlerStatus getSparqlerStatus() {
        return sparqlerStatus;
    }

    public Date getLastHeardFrom() {
        return lastHeardFrom;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getOntologyVersion() {
        return ontologyVersion;
    }

    @Override
    public String toString() {
        // For example "u STATUS_OK [Lab <a>]", since the list prints each institution as its label
        // followed by its URI in angle brackets.
        return nodeUrl + " " + nodeStatus + " " + institutions;
    }

    /**
     * Builds a {@link NodeConfig} from its URL and institutions; the status is unknown until set.
     */
    public static class NodeConfigBuilder {
        private final String nodeUrl;
        private final List<InstitutionConfig> institutions;
        /**
         * Both statuses start unknown, so a built config has them set unless a setter passes null.
         */
        private NodeStatus nodeStatus = NodeStatus.STATUS_UNKNOWN;
        private SparqlerStatus sparqlerStatus = SparqlerStatus.SPARQLER_STATUS_UNKNOWN;
        private Date lastHeardFrom;
        private String softwareVersion;
        private String ontologyVersion;

        public NodeConfigBuilder(String nodeUrl, List<InstitutionConfig> institutions) {
            this.nodeUrl = nodeUrl;
            // Kept by reference until build copies it, so institutions added to the list before
            // build are included.
            this.institutions = institutions;
        }

        public NodeConfigBuilder nodeStatus(NodeStatus nodeStatus) {
            this.nodeStatus = nodeStatus;
            return this;
        }

        public NodeConfigBuilder sparqlerStatus(SparqlerStatus sparqlerStatus) {
            this.sparqlerStatus = sparqlerStatus;
            return this;
        }

        public NodeConfigBuilder lastHeardFrom(Date lastHeardFrom) {
            this.lastHeardFrom = lastHeardFrom;
            return this;
        }

        public NodeConfigBuilder softwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        public NodeConfigBuilder ontologyVersion(String ontologyVersion) {
            this.ontologyVersion = ontologyVersion;
            return this;
        }

        public NodeConfig build() {
            // Each build makes a new config with its own copy of the list, so one builder can
            // build several configs.
            return new NodeConfig(this);
        }
    }
}
