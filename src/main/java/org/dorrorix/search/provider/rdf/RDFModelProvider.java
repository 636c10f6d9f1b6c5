package org.dorrorix.search.provider.rdf;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.datagen.DataGenParams;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Serves generated test data as search results. From {@link DataGenParams} it generates an RDF
 * model: a core laboratory of the institution and, of each class users create (the ontology's
 * instance-create class group), {@link DataGenParams#INSTANCES_PER_CLASS} resources located in
 * that laboratory (ero:locatedIn), labelled with the class label and a number, with URIs under the
 * institution's; with the hierarchy materialized, each also states every superclass of its class
 * as a type. Each resource becomes a result of the given institution, of its most specific class
 * (the one with the most superclasses), with its laboratory as resource provider. Every request is
 * answered with all of them (the composite Lucene provider searches them); there are no counts.
 */
public class RDFModelProvider implements SearchProvider {

    public static final String LOCATED_IN = ERO.NS + "locatedIn";

    private final SearchResultSet resources = new SearchResultSet(new SearchRequest());

    public RDFModelProvider(EIOntModel ontModel, DataGenParams params, EIEntity institution) {
        Model rdf = generate(ontModel, params);
        Property locatedIn = rdf.createProperty(LOCATED_IN);
        for (Resource r : rdf.listSubjectsWithProperty(RDF.type).toList()) {
            EIClass type = null;
            int depth = -1;
            for (RDFNode t : rdf.listObjectsOfProperty(r, RDF.type).toList()) {
                EIURI uri = EIURI.create(t.asResource().getURI());
                EIClass c = ontModel.getClass(uri);
                if (c != null && ontModel.getSuperClasses(uri).size() > depth) {
                    type = c;
                    depth = ontModel.getSuperClasses(uri).size();
                }
            }
            Statement lab = r.getProperty(locatedIn);
            resources.getResults().add(new SearchResult(EIEntity.create(r.getURI(), label(r)),
                    type == null ? null : type.getEntity(), institution,
                    lab == null ? null : EIEntity.create(lab.getResource().getURI(), label(lab.getResource()))));
        }
        resources.setTotalCount(resources.getResults().size());
    }

    private static Model generate(EIOntModel ontModel, DataGenParams params) {
        Model rdf = ModelFactory.createDefaultModel();
        String base = params.getInstitutionURI() + (params.getInstitutionURI().endsWith("/") ? "" : "/") + "datagen/";
        Resource lab = rdf.createResource(base + EIOntConstants.CORE_LABORATORY_URI.getId());
        addResource(ontModel, params, lab, EIOntConstants.CORE_LABORATORY_URI,
                params.getInstitutionLabel() + " " + EIOntConstants.CORE_LABORATORY_ENTITY.getLabel());
        Property locatedIn = rdf.createProperty(LOCATED_IN);
        for (EIClass c : ontModel.getClassesInGroup(EIOntConstants.CG_INSTANCE_CREATE)) {
            EIEntity type = c.getEntity();
            for (int i = 1; i <= DataGenParams.INSTANCES_PER_CLASS; i++) {
                Resource r = rdf.createResource(base + type.getURI().getId() + "-" + i);
                addResource(ontModel, params, r, type.getURI(), type.getLabel() + " " + i);
                r.addProperty(locatedIn, lab);
            }
        }
        return rdf;
    }

    private static void addResource(EIOntModel ontModel, DataGenParams params, Resource r, EIURI type, String label) {
        Model rdf = r.getModel();
        r.addProperty(RDF.type, rdf.createResource(type.toString()));
        r.addProperty(RDFS.label, label);
        if (params.isMaterializeHierarchy()) {
            for (EIClass superClass : ontModel.getSuperClasses(type)) {
                r.addProperty(RDF.type, rdf.createResource(superClass.getEntity().getURI().toString()));
            }
        }
    }

    private static String label(Resource r) {
        Statement label = r.getProperty(RDFS.label);
        return label == null ? r.getLocalName() : label.getString();
    }

    /** All the resources, whatever the request. */
    public SearchResultSet query(SearchRequest request) {
        return resources;
    }

    public ClassCountResult getResourceCount(SearchRequest request) {
        return null;
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) {
        return null;
    }
}
