package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.dorrorix.model.EIURI;

/**
 * A named group of institutions, offered together in the search client's institution selection.
 * Read from and written to the registry XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "group", propOrder = {"displayName", "institutionURIs"})
public class InstitutionGroupConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;

    @XmlElementWrapper(name = "institutionURIs")
    @XmlElement(name = "uri")
    private LinkedHashSet<String> institutionURIs = new LinkedHashSet<String>();

    /** For JAXB and GWT serialization; callers use {@link InstitutionGroupConfigBuilder}. */
    protected InstitutionGroupConfig() {
    }

    private InstitutionGroupConfig(InstitutionGroupConfigBuilder builder) {
        this.displayName = builder.displayName;
        for (EIURI uri : builder.institutionURIs) {
            institutionURIs.add(uri.toString());
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    /** A new set on each call, so a caller may change it. */
    public Set<EIURI> getInstitutionURIs() {
        Set<EIURI> uris = new LinkedHashSet<EIURI>();
        for (String uri : institutionURIs) {
            uris.add(EIURI.create(uri));
        }
        return uris;
    }

    /**
     * Builds an {@link InstitutionGroupConfig} from its display name and its institutions' URIs.
     */
    public static class InstitutionGroupConfigBuilder {
        private final String displayName;
        private final Set<EIURI> institutionURIs;

        public InstitutionGroupConfigBuilder(String displayName, Set<EIURI> institutionURIs) {
            this.displayName = displayName;
            this.institutionURIs = institutionURIs;
        }

        public InstitutionGroupConfig build() {
            return new InstitutionGroupConfig(this);
        }
    }
}
