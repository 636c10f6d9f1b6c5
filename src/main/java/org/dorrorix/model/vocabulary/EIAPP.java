package org.dorrorix.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * The application vocabulary: the annotations that put classes into class groups and properties
 * into property groups, and the application's own properties.
 */
public final class EIAPP {

    public static final String NS = "http://dorrorix.org/ontology/app#";

    /** Annotation of a class: the URI of a class group it belongs to. */
    public static final Property inClassGroup = ResourceFactory.createProperty(NS + "inClassGroup");
    /** Annotation of a property: the URI of a property group it belongs to. */
    public static final Property inPropertyGroup =
            ResourceFactory.createProperty(NS + "inPropertyGroup");
    /** Annotation: another label of a class or property, matched by the suggestions too. */
    public static final Property synonym = ResourceFactory.createProperty(NS + "synonym");
    /** Annotation: the definition of a class or property, shown as its tooltip. */
    public static final Property definition = ResourceFactory.createProperty(NS + "definition");
    /** Links a cell line to the human subject it was derived from. */
    public static final Property derivesFromHumanSubject =
            ResourceFactory.createProperty(NS + "derivesFromHumanSubject");

    private EIAPP() {
    }
}
