package org.dorrorix.model.jena;

import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIAPP;

/**
 * The ontology model over Jena, loaded from the program's ontology file on the class path.
 */
public class JenaEIOntModel implements EIOntModel, EIModelProvider {

    private final OntModel model;

    public JenaEIOntModel(String resource) throws IOException {
        model = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
        InputStream in = JenaEIOntModel.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Ontology file not found on the class path: " + resource);
        }
        try {
            model.read(in, null, resource.endsWith(".ttl") ? "TURTLE" : "RDF/XML");
        } finally {
            in.close();
        }
    }

    @Override
    public String getVersion() {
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
        return c == null ? null : toEIClass(c, false);
    }

    @Override
    public EIClass getEIClass(EIURI classUri) {
        return getClass(classUri);
    }

    @Override
    public List<EIClass> getClassesInGroup(String classGroupUri) {
        List<EIClass> classes = new ArrayList<EIClass>();
        ResIterator it = model.listSubjectsWithProperty(EIAPP.inClassGroup,
                model.createResource(classGroupUri));
        while (it.hasNext()) {
            Resource r = it.next();
            OntClass c = ontClass(EIURI.create(r.getURI()));
            if (c != null) {
                classes.add(toEIClass(c, false));
            }
        }
        return classes;
    }

    @Override
    public List<EIClass> getSuperClasses(EIURI classUri) {
        List<EIClass> supers = new ArrayList<EIClass>();
        OntClass c = ontClass(classUri);
        while (c != null) {
            OntClass parent = null;
            for (OntClass s : c.listSuperClasses(true).toList()) {
                if (s.isURIResource()) {
                    parent = s;
                    break;
                }
            }
            if (parent != null) {
                supers.add(toEIClass(parent, false));
            }
            c = parent;
        }
        return supers;
    }

    @Override
    public List<EIClass> getPath(EIURI classUri) {
        OntClass c = ontClass(classUri);
        if (c == null) {
            return Collections.emptyList();
        }
        List<EIClass> path = getSuperClasses(classUri);
        Collections.reverse(path);
        path.add(toEIClass(c, false));
        return path;
    }

    @Override
    public List<String> getLabels(EIURI uri) {
        List<String> labels = new ArrayList<String>();
        Resource r = model.getResource(uri.toString());
        StmtIterator it = r.listProperties(RDFS.label);
        while (it.hasNext()) {
            labels.add(it.next().getString());
        }
        return labels;
    }

    private OntClass ontClass(EIURI uri) {
        if (uri == null || uri.isNullEIURI()) {
            return null;
        }
        return model.getOntClass(uri.toString());
    }

    private EIClass toEIClass(OntClass c, boolean inferred) {
        String label = c.getLabel(null);
        EIEntity entity = EIEntity.create(c.getURI(), label == null ? c.getLocalName() : label);
        return new EIClass(entity, c.hasSubClass(), inferred);
    }
}
