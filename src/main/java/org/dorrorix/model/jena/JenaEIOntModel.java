/*
 * Loads the ontology file into a plain Jena model, wraps it in an OWL micro rule inference model,
 * and answers both ontology interfaces from the pair. The plain model decides which resources
 * count as classes and supplies labels, definitions, synonyms, domains and ranges, while the
 * inference model supplies the sub- and superclass links. Each class handed out is built by
 * toEIClass. Class lists are sorted by label ignoring case; getSuperClasses and getProperties keep
 * the order in which they find their items.
 */
package org.dorrorix.model.jena;

import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIAPP;

/**
 * The ontology model over Jena, loaded from the program's ontology file on the class path. The
 * subclass hierarchy is read with OWL micro inference; a subclass whose link is not written in
 * the file is flagged as inferred. Only the classes the file declares are returned.
 */
public class JenaEIOntModel implements EIOntModel, EIModelProvider {

    /**
     * Ignoring case puts "antibody" before "Cell Line", where plain String order would put it
     * after; Collections.sort is stable, so equal labels keep their order.
     */
    private static final Comparator<EIClass> BY_LABEL = new Comparator<EIClass>() {
        @Override
        public int compare(EIClass a, EIClass b) {
            return a.getEntity().getLabel().compareToIgnoreCase(b.getEntity().getLabel());
        }
    };

    /** The statements of the file, without inference. */
    private final Model asserted;
    /**
     * Sees the file's statements plus those the micro rules derive, such as subclass links through
     * intermediate classes.
     */
    private final OntModel model;

    public JenaEIOntModel(String resource) throws IOException {
        asserted = ModelFactory.createDefaultModel();
        // Read through the class loader, so the name is a class path resource without a leading
        // slash.
        InputStream in = JenaEIOntModel.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Ontology file not found on the class path: " + resource);
        }
        try {
            // The syntax comes from the file name: a name ending in .ttl is read as Turtle, any
            // other as RDF/XML.
            asserted.read(in, null, resource.endsWith(".ttl") ? "TURTLE" : "RDF/XML");
        } finally {
            // Closed even when parsing throws; the parse error still leaves the constructor.
            in.close();
        }
        // Built after reading so inference covers the whole file, while asserted keeps only the
        // file's own statements, which isDeclared and the inferred checks rely on.
        model = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM_MICRO_RULE_INF, asserted);
    }

    @Override
    public String getVersion() {
        // Returns the versionInfo of the first ontology header that has one, in Jena's listing
        // order, or null when none has one.
        for (Ontology ont : model.listOntologies().toList()) {
            if (ont.getVersionInfo() != null) {
                return ont.getVersionInfo();
            }
        }
        return null;
    }

    @Override
    public EIClass getClass(EIURI uri) {
        OntClass c = ontClass(uri);
        // Built with inferred false, since a class looked up on its own has no link to flag.
        return c == null ? null : toEIClass(c, false);
    }

    @Override
    public EIClass getEIClass(EIURI classUri) {
        return getClass(classUri);
    }

    /** All classes the file declares, by label. */
    @Override
    public List<EIClass> getClasses() {
        List<EIClass> classes = new ArrayList<EIClass>();
        // Only resources typed owl:Class in the file itself; classes that only inference types as
        // owl:Class, and blank-node classes, are left out.
        for (Resource r : asserted.listSubjectsWithProperty(RDF.type, OWL.Class).toList()) {
            if (r.isURIResource()) {
                // Taken from the inference model so toEIClass sees inferred subclasses.
                classes.add(toEIClass(model.getOntClass(r.getURI()), false));
            }
        }
        Collections.sort(classes, BY_LABEL);
        return classes;
    }

    @Override
    public List<EIClass> getClassesInGroup(String classGroupUri) {
        List<EIClass> classes = new ArrayList<EIClass>();
        // createResource only builds a handle for the match; it adds no statement to asserted.
        Resource group = asserted.createResource(classGroupUri);
        for (Resource r : asserted.listSubjectsWithProperty(EIAPP.inClassGroup, group).toList()) {
            // Members that are not declared classes are skipped, so a class group on a property or
            // individual has no effect.
            OntClass c = ontClass(EIURI.create(r.getURI()));
            if (c != null) {
                classes.add(toEIClass(c, false));
            }
        }
        Collections.sort(classes, BY_LABEL);
        return classes;
    }

    @Override
    public List<EIClass> getSuperClasses(EIURI classUri) {
        List<EIClass> supers = new ArrayList<EIClass>();
        // Stops the walk when a class comes round again, so a cycle of subclass links cannot loop
        // forever.
        Set<OntClass> seen = new HashSet<OntClass>();
        OntClass c = ontClass(classUri);
        while (c != null && seen.add(c)) {
            OntClass parent = null;
            // Only direct superclasses, and of those the first declared one in Jena's listing;
            // other declared parents are not followed, so the result is a single chain.
            for (OntClass s : c.listSuperClasses(true).toList()) {
                if (isDeclared(s)) {
                    parent = s;
                    break;
                }
            }
            if (parent != null) {
                supers.add(toEIClass(parent, false));
            }
            // A class with no declared direct superclass ends the chain: for a class under
            // Organization under Resource the list is Organization, Resource.
            c = parent;
        }
        return supers;
    }

    @Override
    public List<EIClass> getPath(EIURI classUri) {
        OntClass c = ontClass(classUri);
        if (c == null) {
            // An unknown or null URI gives an immutable empty list, where the other list methods
            // return a new ArrayList.
            return Collections.emptyList();
        }
        // Nearest first from getSuperClasses, reversed to top first, then the class goes last:
        // Resource, Organization, then the class itself.
        List<EIClass> path = getSuperClasses(classUri);
        Collections.reverse(path);
        path.add(toEIClass(c, false));
        return path;
    }

    @Override
    public List<EIClass> getSubClasses(EIURI classUri) {
        List<EIClass> subs = new ArrayList<EIClass>();
        OntClass c = ontClass(classUri);
        if (c == null) {
            return subs;
        }
        for (OntClass s : c.listSubClasses(true).toList()) {
            // c is skipped in case inference lists it among its own subclasses, and undeclared
            // subclasses are skipped too.
            if (isDeclared(s) && !s.equals(c)) {
                // Inferred is true when the file has no direct rdfs:subClassOf statement from s to
                // c, so the link comes from inference only.
                subs.add(toEIClass(s, !asserted.contains(s, RDFS.subClassOf, c)));
            }
        }
        Collections.sort(subs, BY_LABEL);
        return subs;
    }

    @Override
    public List<EIProperty> getProperties(EIURI classUri) {
        List<EIProperty> properties = new ArrayList<EIProperty>();
        OntClass c = ontClass(classUri);
        if (c == null) {
            return properties;
        }
        // All superclasses, inferred ones included, plus c itself; a property whose declared
        // domain is any of them applies to c.
        Set<Resource> domains = new HashSet<Resource>(c.listSuperClasses().toList());
        domains.add(c);
        // Domains come from the file's statements only; a property is met once per domain
        // statement, so it is added once for each of its domains that applies.
        for (Statement d : asserted.listStatements(null, RDFS.domain, (RDFNode) null).toList()) {
            OntProperty op = model.getOntProperty(d.getSubject().getURI());
            // Skips subjects that the inference model does not see as properties, and domains that
            // do not apply.
            if (op == null || !domains.contains(d.getObject())) {
                continue;
            }
            EIEntity entity = EIEntity.create(op.getURI(), label(op));
            String definition = annotation(op, EIAPP.definition);
            EIProperty property;
            // A property typed owl:ObjectProperty gets its ranges; every other property becomes a
            // plain EIProperty.
            if (op.isObjectProperty()) {
                EIObjectProperty objectProperty = new EIObjectProperty(entity, definition);
                for (Statement r : asserted.listStatements(op, RDFS.range, (RDFNode) null).toList()) {
                    // Ranges that are not declared classes, such as datatypes, are dropped, so the
                    // range list can be empty.
                    EIClass range = getClass(EIURI.create(r.getResource().getURI()));
                    if (range != null) {
                        objectProperty.getRangeList().add(range);
                    }
                }
                property = objectProperty;
            } else {
                property = new EIProperty(entity, definition);
            }
            // Each group is kept as its URI, to match the PG_ strings of EIOntConstants.
            for (Statement s : op.listProperties(EIAPP.inPropertyGroup).toList()) {
                property.getAnnotations().add(s.getResource().getURI());
            }
            properties.add(property);
        }
        return properties;
    }

    @Override
    public List<String> getLabels(EIURI uri) {
        // getResource only makes a handle, so an unknown URI gives an empty list rather than an
        // error.
        Resource r = asserted.getResource(uri.toString());
        List<String> labels = new ArrayList<String>();
        for (Statement s : r.listProperties(EIAPP.synonym).toList()) {
            labels.add(s.getString());
        }
        // Synonyms sort by plain String order, upper case before lower case.
        Collections.sort(labels);
        for (Statement s : r.listProperties(RDFS.label).toList()) {
            // Each label is inserted at index 0, so labels A then B give B, A, then the synonyms.
            labels.add(0, s.getString());
        }
        return labels;
    }

    private boolean isDeclared(Resource r) {
        // Declared means typed owl:Class in the file itself, not by inference.
        return r.isURIResource() && asserted.contains(r, RDF.type, OWL.Class);
    }

    private OntClass ontClass(EIURI uri) {
        if (uri == null || uri.isNullEIURI()) {
            return null;
        }
        Resource r = asserted.getResource(uri.toString());
        // Declared classes come from the inference model, so their inferred links are visible.
        return isDeclared(r) ? model.getOntClass(uri.toString()) : null;
    }

    private String label(Resource r) {
        Statement s = asserted.getProperty(r, RDFS.label);
        // With no rdfs:label in the file, a class ending in #CellLine is labelled "CellLine".
        return s == null ? r.getLocalName() : s.getString();
    }

    private String annotation(Resource r, Property p) {
        Statement s = asserted.getProperty(r, p);
        // A missing annotation reads as "", so callers never store null.
        return s == null ? "" : s.getString();
    }

    private EIClass toEIClass(OntClass c, boolean inferred) {
        boolean hasSubClass = false;
        for (OntClass s : c.listSubClasses(true).toList()) {
            // Same test as getSubClasses, so hasSubClass is true when getSubClasses would list at
            // least one class.
            if (isDeclared(s) && !s.equals(c)) {
                hasSubClass = true;
                break;
            }
        }
        EIClass eiClass = new EIClass(EIEntity.create(c.getURI(), label(c)), hasSubClass, inferred);
        eiClass.setDefinition(annotation(c, EIAPP.definition));
        return eiClass;
    }
}
