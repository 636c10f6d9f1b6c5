package org.dorrorix.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * The repository vocabulary: the terms of the data repository that the program reads.
 */
public final class EIREPO {

    public static final String NS = "http://dorrorix.org/ontology/repo#";

    /** The named graph holding the triples the repository inferred, not asserted. */
    public static final Resource inferredGraph = ResourceFactory.createResource(NS + "InferredGraph");
    /** The change of a harvested resource that says it was deleted. */
    public static final Property isDeleted = ResourceFactory.createProperty(NS + "isDeleted");

    private EIREPO() {
    }
}
