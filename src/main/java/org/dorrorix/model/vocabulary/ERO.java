package org.dorrorix.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;

/**
 * The resource ontology's classes that the code names (namespace of the root classes in
 * {@link org.dorrorix.model.EIOntConstants}).
 */
public final class ERO {

    public static final String NS = "http://dorrorix.org/ontology/ero#";

    /** Organisms and viruses, the class of the taxonomy search's results. */
    public static final Resource organismOrVirus = ResourceFactory.createResource(NS + "Organism");
    /** The root class: the type of the outside resource registry's results. */
    public static final Resource resource = ResourceFactory.createResource(NS + "Resource");
    /** Genes, the class of the gene database's results. */
    public static final Resource gene = ResourceFactory.createResource(NS + "Gene");
    /** Probes, the class of the probe database's results. */
    public static final Resource probe = ResourceFactory.createResource(NS + "Probe");
    /** Subject headings, the class of the medical subject headings database's results. */
    public static final Resource subjectHeading = ResourceFactory.createResource(NS + "SubjectHeading");
    /** Protocols, whose instances are their own root type in the data tool. */
    public static final EIClass protocol =
            new EIClass(EIEntity.create(NS + "Protocol", "Protocol"), false, false);

    private ERO() {
    }
}
