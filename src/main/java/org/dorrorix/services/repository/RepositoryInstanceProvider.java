/*
 * Reads one instance from the node's repository with a CONSTRUCT query that keeps only asserted
 * triples, because the inferred graph is filtered out. It then picks the instance out of the
 * results grouped by type, attaches its class from the ontology model, and loads each value whose
 * type is in the embedded class group as an embedded instance. Referencing resources come from a
 * separate SELECT, while tooltips come from the model alone. Both query templates go through
 * query, which binds ?instance and ?inferred.
 */
package org.dorrorix.services.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstancePreview;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIREPO;

import com.hp.hpl.jena.query.ParameterizedSparqlString;

/**
 * Reads instances from one node's repository through {@link ConfigurableQueryProvider}, and their
 * classes and property definitions from the ontology model.
 */
public class RepositoryInstanceProvider implements InstanceProvider {

    /** The instance's asserted triples, with the labels and asserted types of their values. */
    private static final String INSTANCE_QUERY =
            "CONSTRUCT { ?instance ?p ?o . ?o <http://www.w3.org/2000/01/rdf-schema#label> ?label . ?o a ?type } "
            + "WHERE { GRAPH ?g { ?instance ?p ?o } FILTER (?g != ?inferred) "
            + "OPTIONAL { ?o <http://www.w3.org/2000/01/rdf-schema#label> ?label } "
            + "OPTIONAL { GRAPH ?tg { ?o a ?type } FILTER (?tg != ?inferred) } }";

    /** The resources with an asserted link to the instance. */
    private static final String REFERENCING_QUERY =
            "SELECT DISTINCT ?r_subject ?r_label ?r_type WHERE { GRAPH ?g { ?r_subject ?p ?instance . "
            + "?r_subject a ?r_type } FILTER (?g != ?inferred) "
            + "?r_subject <http://www.w3.org/2000/01/rdf-schema#label> ?r_label } ORDER BY ?r_label";

    private final EIModelProvider modelProvider;
    private final RepositoryHttpConfig repoConfig;
    /**
     * Each provider holds its own query provider, and every query it runs goes to the node that
     * repoConfig addresses.
     */
    private final ConfigurableQueryProvider queryProvider = new ConfigurableQueryProvider();

    public RepositoryInstanceProvider(EIModelProvider modelProvider, RepositoryHttpConfig repoConfig) {
        this.modelProvider = modelProvider;
        this.repoConfig = repoConfig;
    }

    /** As {@link #getViewInstance}. */
    @Override
    public EIInstance getEditInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        return getViewInstance(sessionId, instanceUri);
    }

    /**
     * The instance with its asserted type, its class from the model and its property values, those
     * of an embedded class (class group {@link EIOntConstants#CG_EMBEDDED_RESOURCE_TYPE}) as
     * embedded instances; {@link EIInstance#NULL_INSTANCE} when the repository does not hold it.
     */
    @Override
    public EIInstance getViewInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        Map<EIURI, List<EIInstance>> byType;
        try {
            // The results come back as a map keyed by type URI. addEmbeddedInstances later reuses
            // the same map to tell which property values are of an embedded class.
            byType = queryProvider.constructQuery(sessionId, query(INSTANCE_QUERY, instanceUri), repoConfig);
        } catch (IllegalStateException e) {
            // Query failures arrive as IllegalStateException and are rethrown as FAILED_ACTION, so
            // callers only handle the checked repository exception.
            throw new RepositoryProviderException(e.getMessage(), e, ExternalServiceExceptionType.FAILED_ACTION);
        }
        for (List<EIInstance> instances : byType.values()) {
            for (EIInstance instance : instances) {
                // The constructed graph also holds the values, with their labels and types, so the
                // instance has to be found by its URI.
                if (instance.getInstanceURI().equals(instanceUri)) {
                    EIClass eiClass = modelProvider.getEIClass(instance.getInstanceType().getURI());
                    // When the model knows no class for the asserted type, the instance keeps its
                    // raw type, with no label and no class set.
                    if (eiClass != null) {
                        instance.getInstanceType().setLabel(eiClass.getEntity().getLabel());
                        instance.setInstanceClass(eiClass);
                    }
                    addEmbeddedInstances(sessionId, instance, byType);
                    return instance;
                }
            }
        }
        // No resource with that URI came back, for example because it is unknown or the session
        // cannot read it.
        return EIInstance.NULL_INSTANCE;
    }

    /**
     * The matching (property, value) pairs are collected first and loaded afterwards. Each load is
     * a new view query, which may in turn embed its own values.
     */
    private void addEmbeddedInstances(String sessionId, EIInstance instance, Map<EIURI, List<EIInstance>> valuesByType)
            throws RepositoryProviderException {
        List<EIEntity[]> embedded = new ArrayList<EIEntity[]>();
        for (EIClass embeddedClass : modelProvider.getClassesInGroup(EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE)) {
            List<EIInstance> values = valuesByType.get(embeddedClass.getEntity().getURI());
            for (Map.Entry<EIEntity, Set<EIEntity>> property : instance.getObjectProperties().entrySet()) {
                for (EIEntity value : property.getValue()) {
                    // values is null when the results hold no resource of that embedded class, so
                    // none of this instance's values can match it.
                    if (values != null && values.contains(EIInstance.create(null, value))) {
                        embedded.add(new EIEntity[] {property.getKey(), value});
                    }
                }
            }
        }
        for (EIEntity[] value : embedded) {
            // Loading the value through getViewInstance gives the embedded instance its own
            // properties and class, not just the label from the parent's results.
            EIInstance embeddedInstance = getViewInstance(sessionId, value[1].getURI());
            embeddedInstance.setEmbedded(true);
            instance.addEmbeddedInstance(value[0], embeddedInstance);
        }
    }

    @Override
    public EIInstance setReferencingResources(String sessionId, EIInstance instance) throws RepositoryProviderException {
        try {
            // The query keeps distinct (subject, label, type) rows, so a subject with two asserted
            // types comes back as two rows, sorted by label.
            instance.setReferencedBy(queryProvider.selectQuery(sessionId,
                    query(REFERENCING_QUERY, instance.getInstanceURI()), repoConfig));
        } catch (IllegalStateException e) {
            throw new RepositoryProviderException(e.getMessage(), e, ExternalServiceExceptionType.FAILED_ACTION);
        }
        return instance;
    }

    /** The definitions of the properties of the instance's class, from the model. */
    @Override
    public Map<EIURI, String> getToolTips(String sessionId, EIInstance instance) {
        Map<EIURI, String> toolTips = new HashMap<EIURI, String>();
        for (EIProperty property : modelProvider.getProperties(instance.getInstanceType().getURI())) {
            // Properties with a null or empty definition are left out, so a lookup in the map
            // returns null for them. The session is not used here.
            if (property.getDefinition() != null && !property.getDefinition().isEmpty()) {
                toolTips.put(property.getEntity().getURI(), property.getDefinition());
            }
        }
        return toolTips;
    }

    @Override
    public EIInstancePreview getObjectPropertyValuePreview(String sessionId, EIURI instanceUri)
            throws RepositoryProviderException {
        // A preview wraps a full view read, so it runs the same queries, including those for
        // embedded values.
        return new EIInstancePreview(getViewInstance(sessionId, instanceUri));
    }

    private static String query(String template, EIURI instanceUri) {
        ParameterizedSparqlString query = new ParameterizedSparqlString(template);
        // setIri puts the URI in as an IRI for every ?instance in the template, so one template
        // serves any instance.
        query.setIri("instance", instanceUri.toString());
        // Binding ?inferred makes FILTER (?g != ?inferred) drop triples from the inferred graph.
        query.setIri("inferred", EIREPO.inferredGraph.getURI());
        return query.toString();
    }
}
