package org.dorrorix.model;

/**
 * URIs and entities of the ontology that the code names: root classes, and the class groups and
 * property groups that annotate the model. Class groups and property groups are URI strings,
 * because annotations are kept as strings.
 */
public final class EIOntConstants {

    private static final String ERO_NS = "http://dorrorix.org/ontology/ero#";
    private static final String APP_NS = "http://dorrorix.org/ontology/app#";

    // Classes
    /** The top of the class hierarchy. */
    public static final EIURI RESOURCE_URI = EIURI.create(ERO_NS + "Resource");
    public static final EIURI PERSON_URI = EIURI.create(ERO_NS + "Person");
    public static final EIURI DOCUMENT_URI = EIURI.create(ERO_NS + "Document");
    public static final EIURI ORGANIZATION_URI = EIURI.create(ERO_NS + "Organization");
    public static final EIEntity ORGANIZATION_ENTITY =
            EIEntity.create(ORGANIZATION_URI, "Organization");
    public static final EIURI CORE_LABORATORY_URI = EIURI.create(ERO_NS + "CoreLaboratory");
    public static final EIEntity CORE_LABORATORY_ENTITY =
            EIEntity.create(CORE_LABORATORY_URI, "Core Laboratory");
    public static final EIEntity ORGANISM_ENTITY = EIEntity.create(ERO_NS + "Organism", "Organism");

    // Class groups
    /** The root classes that users create instances of. */
    public static final String CG_INSTANCE_CREATE = APP_NS + "InstanceCreateClassGroup";
    /** The classes whose instances are embedded in another instance. */
    public static final String CG_EMBEDDED_RESOURCE_TYPE = APP_NS + "EmbeddedResourceClassGroup";

    // Property groups, the sections of an instance form
    public static final String PG_PRIMARY = APP_NS + "PrimaryPropertyGroup";
    public static final String PG_SECONDARY = APP_NS + "SecondaryPropertyGroup";
    public static final String PG_TERTIARY = APP_NS + "TertiaryPropertyGroup";
    public static final String PG_LOCAL = APP_NS + "LocalPropertyGroup";
    public static final String PG_CONTACT_INFORMATION = APP_NS + "ContactInformationPropertyGroup";
    public static final String PG_RESOURCE_PROVIDER = APP_NS + "ResourceProviderPropertyGroup";

    private EIOntConstants() {
    }
}
