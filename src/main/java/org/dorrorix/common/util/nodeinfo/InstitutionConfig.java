package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.dorrorix.model.EIURI;

/**
 * One institution served by a node: its URI, label, the namespace of its instances, the graph of
 * its published resources, its logo and whether it uses the tributary contact form. Read from and
 * written to the registry XML, and sent to the search client. Two institutions are equal when
 * their URIs are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "institution", propOrder = {"institutionURI", "label", "namespace", "graphURI", "logoSource", "usesTributary"})
public class InstitutionConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String institutionURI;
    private String label;
    private String namespace;
    private String graphURI;
    private String logoSource;
    private boolean usesTributary;

    /** For JAXB and GWT serialization; callers use {@link InstitutionConfigBuilder}. */
    protected InstitutionConfig() {
    }

    private InstitutionConfig(InstitutionConfigBuilder builder) {
        this.institutionURI = builder.institutionURI.toString();
        this.label = builder.label;
        this.namespace = builder.namespace;
        this.graphURI = builder.graphURI == null ? null : builder.graphURI.toString();
        this.logoSource = builder.logoSource;
        this.usesTributary = builder.usesTributary;
    }

    public EIURI getInstitutionURI() {
        return EIURI.create(institutionURI);
    }

    public String getLabel() {
        return label;
    }

    /** The namespace that the URIs of this institution's instances start with. */
    public String getNamespace() {
        return namespace;
    }

    public EIURI getGraphURI() {
        return EIURI.create(graphURI);
    }

    public String getLogoSource() {
        return logoSource;
    }

    public boolean getUsesTributary() {
        return usesTributary;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InstitutionConfig
                && getInstitutionURI().equals(((InstitutionConfig) other).getInstitutionURI());
    }

    @Override
    public int hashCode() {
        return getInstitutionURI().hashCode();
    }

    @Override
    public String toString() {
        return label + " <" + institutionURI + ">";
    }

    /**
     * Builds an {@link InstitutionConfig} from its namespace, label and URI and the optional values.
     */
    public static class InstitutionConfigBuilder {
        private final String namespace;
        private final String label;
        private final EIURI institutionURI;
        private EIURI graphURI;
        private String logoSource;
        private boolean usesTributary;

        public InstitutionConfigBuilder(String namespace, String label, EIURI institutionURI) {
            this.namespace = namespace;
            this.label = label;
            this.institutionURI = institutionURI;
        }

        public InstitutionConfigBuilder graphURI(EIURI graphURI) {
            this.graphURI = graphURI;
            return this;
        }

        public InstitutionConfigBuilder logoSource(String logoSource) {
            this.logoSource = logoSource;
            return this;
        }

        public InstitutionConfigBuilder usesTributary(boolean usesTributary) {
            this.usesTributary = usesTributary;
            return this;
        }

        public InstitutionConfig build() {
            return new InstitutionConfig(this);
        }
    }
}
