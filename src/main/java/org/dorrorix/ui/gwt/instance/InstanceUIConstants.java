package org.dorrorix.ui.gwt.instance;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * The properties that the instance pages treat apart from the model's sections: name and type, the
 * description and synonym, the identifiers shown as links to outside databases, and a provider's
 * contact with the contact's e-mail.
 */
public final class InstanceUIConstants {

    private static final String ERO = "http://dorrorix.org/ontology/ero#";

    public static final EIEntity RDFS_LABEL_ENTITY =
            EIEntity.create("http://www.w3.org/2000/01/rdf-schema#label", "Name");
    public static final EIEntity RDF_TYPE_ENTITY =
            EIEntity.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", "Type");
    public static final EIEntity RESOURCE_DESCRIPTION_ENTITY = EIEntity.create(ERO + "description", "description");
    public static final EIEntity SYNONYM_ENTITY = EIEntity.create(ERO + "synonym", "synonym");

    public static final EIURI HAS_PUBMED_ID = EIURI.create(ERO + "hasPubMedId");
    public static final EIURI HAS_ENTREZ_GENE_ID = EIURI.create(ERO + "hasEntrezGeneId");
    public static final EIURI HAS_UNIPROT_ID = EIURI.create(ERO + "hasUniProtId");
    public static final EIURI HAS_CLINVAR_ID = EIURI.create(ERO + "hasClinVarId");

    /** A resource provider's contact person, and the person's address the contact form writes to. */
    public static final EIEntity HAS_CONTACT_ENTITY = EIEntity.create(ERO + "hasContact", "contact");
    public static final EIEntity EMAIL_ENTITY = EIEntity.create(ERO + "email", "email");

    private InstanceUIConstants() {
    }
}
