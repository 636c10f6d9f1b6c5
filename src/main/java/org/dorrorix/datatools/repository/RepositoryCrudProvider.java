/*
 * Writes instances to the node's repository through its update URL and reads the admin-graph
 * record kept for each. Creation and update share one path: the instance and, recursively, its
 * embedded instances become statements in a fresh Jena model. That model is written as N-Triples
 * and posted with the action, the instance URI and, for an update, the edit token. Edit tokens and
 * last-change dates come from one parameterized query on the admin graph. New URIs come from the
 * repository's new-ID URL, which both the empty-instance and the deep-copy paths call.
 */
package org.dorrorix.datatools.repository;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.provider.CrudProvider;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryHttpConfig.RepositoryLocale;
import org.dorrorix.services.repository.RepositoryInstanceProvider;
import org.dorrorix.services.repository.RepositoryProviderException;

import com.hp.hpl.jena.query.ParameterizedSparqlString;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Creates, updates and deletes instances in the node's repository, sending each as the N-Triples of
 * its values and of its embedded instances; reads their edit tokens and last changes from the
 * repository's admin graph.
 */
public class RepositoryCrudProvider implements CrudProvider {

    /** ?v of the instance's record in the admin graph, by the record's property ?p. */
    private static final String RECORD_QUERY = "SELECT ?v WHERE { GRAPH ?admin { ?record ?resource ?i ; ?p ?v } }";

    private final EIModelProvider modelProvider;
    private final RepositoryHttpConfig repoConfig;
    private final RepositoryQueryProvider queryProvider;
    private final RepositoryInstanceProvider instanceProvider;

    /**
     * Both helpers are built on the same model provider and repository settings, so queries and
     * instance reads go to the same repository that updates are posted to.
     */
    public RepositoryCrudProvider(EIModelProvider modelProvider, RepositoryHttpConfig repoConfig) {
        this.modelProvider = modelProvider;
        this.repoConfig = repoConfig;
        this.queryProvider = new RepositoryQueryProvider(modelProvider, repoConfig);
        this.instanceProvider = new RepositoryInstanceProvider(modelProvider, repoConfig);
    }

    /** The repository has one workspace, its drafts: workspaceEntity is not used. */
    @Override
    public void createInstance(String sessionId, EIInstance instance, EIEntity workspaceEntity) throws RepositoryProviderException {
        // A create passes a null token; only updates carry one, obtained from getToken.
        update(sessionId, "create", instance, null);
    }

    @Override
    public void createInstances(String sessionId, List<EIInstance> instances, EIEntity workspaceEntity) throws RepositoryProviderException {
        // Sends one request per instance; if one throws, the loop stops and the instances before
        // it stay created.
        for (EIInstance instance : instances) {
            createInstance(sessionId, instance, workspaceEntity);
        }
    }

    @Override
    public void deleteInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        // A delete posts only the action and the URI, with no token and no content.
        RepositoryQueryProvider.call(sessionId, repoConfig, RepositoryLocale.UPDATE_URL, "text/plain",
                                     "action", "delete", "uri", instanceUri.toString());
    }

    @Override
    public void deleteInstances(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException {
        for (EIURI uri : instanceUris) {
            deleteInstance(sessionId, uri);
        }
    }

    @Override
    public String getToken(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        // Returns null when the instance has no record with an edit token in the admin graph.
        return recordValue(sessionId, instanceUri, "editToken");
    }

    @Override
    public Map<EIURI, String> getTokens(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException {
        // Runs one query per URI; a repeated URI keeps a single entry, and a URI without a record
        // maps to null.
        Map<EIURI, String> tokens = new HashMap<EIURI, String>();
        for (EIURI uri : instanceUris) {
            tokens.put(uri, getToken(sessionId, uri));
        }
        return tokens;
    }

    @Override
    public void updateInstance(String sessionId, EIInstance instance, String token) throws RepositoryProviderException {
        // Uses the same path as a create, but sends the caller's edit token.
        update(sessionId, "update", instance, token);
    }

    @Override
    public void updateInstances(String sessionId, Map<EIInstance, String> instancesWithTokens) throws RepositoryProviderException {
        // Follows the map's iteration order; a failure stops the loop after the earlier updates
        // have already been sent.
        for (Map.Entry<EIInstance, String> instance : instancesWithTokens.entrySet()) {
            updateInstance(sessionId, instance.getKey(), instance.getValue());
        }
    }

    @Override
    public EIInstance getEmptyEIInstance(String sessionId, EIURI classUri, EIEntity instanceEntity) {
        // Consults only the model provider, so this overload makes no repository call. For an
        // unknown class URI, eiClass is null, the type becomes the bare URI with an empty label,
        // and the instance class stays null.
        EIClass eiClass = modelProvider.getEIClass(classUri);
        EIInstance instance = EIInstance.create(eiClass == null ? EIEntity.create(classUri, "") : eiClass.getEntity(),
                                                instanceEntity);
        instance.setInstanceClass(eiClass);
        return instance;
    }

    @Override
    public EIInstance getEmptyEIInstance(String sessionId, EIURI classUri) throws RepositoryProviderException {
        // Asks the repository for one new URI and gives it an empty label; if the response holds
        // no ID, get(0) throws IndexOutOfBoundsException.
        return getEmptyEIInstance(sessionId, classUri, EIEntity.create(getNewInstanceID(sessionId, 1).get(0), ""));
    }

    @Override
    public EIInstance deepCopy(String sessionId, EIURI originalUri) throws RepositoryProviderException {
        // Reads the stored instance in its edit form, and copy then gives it and each embedded
        // instance a fresh URI; nothing is written to the repository until the caller passes the
        // copy to createInstance.
        return copy(sessionId, instanceProvider.getEditInstance(sessionId, originalUri));
    }

    @Override
    public List<EIURI> getNewInstanceID(String sessionId, int count) throws RepositoryProviderException {
        List<EIURI> uris = new ArrayList<EIURI>();
        // The response holds one URI per line; lines are trimmed and blank ones skipped, so
        // "a\r\n\nb\n" gives [a, b]. The list holds as many URIs as the response does, whatever
        // count requested.
        for (String line : RepositoryQueryProvider.call(sessionId, repoConfig, RepositoryLocale.NEW_IDS_URL, "text/plain",
                                                        "count", String.valueOf(count)).split("\n")) {
            if (!line.trim().isEmpty()) {
                uris.add(EIURI.create(line.trim()));
            }
        }
        return uris;
    }

    @Override
    public Map<EIURI, String> getModifiedDates(String sessionId, List<EIURI> uris) throws RepositoryProviderException {
        Map<EIURI, String> dates = new HashMap<EIURI, String>();
        for (EIURI uri : uris) {
            // URIs without a modified value are left out of the map rather than mapped to null,
            // unlike in getTokens.
            String date = recordValue(sessionId, uri, "modified");
            if (date != null) {
                dates.put(uri, date);
            }
        }
        return dates;
    }

    private void update(String sessionId, String action, EIInstance instance, String token) throws RepositoryProviderException {
        // Uses a fresh model on each call; because a model holds statements as a set, an embedded
        // instance listed under two properties is written only once.
        Model model = ModelFactory.createDefaultModel();
        addStatements(model, instance);
        StringWriter content = new StringWriter();
        // N-Triples puts each statement on its own line with full URIs; that text is what the
        // content parameter carries.
        model.write(content, "N-TRIPLE");
        RepositoryQueryProvider.call(sessionId, repoConfig, RepositoryLocale.UPDATE_URL, "text/plain", "action", action,
                                     "uri", instance.getInstanceURI().toString(), "token", token, "content", content.toString());
    }

    /** The instance's type, label and values, and those of its embedded instances. */
    private static void addStatements(Model model, EIInstance instance) {
        Resource subject = model.createResource(instance.getInstanceURI().toString());
        // Only the type, label and values are sent; the instance class set on the instance is not.
        subject.addProperty(RDF.type, model.createResource(instance.getInstanceType().getURI().toString()));
        // A null or empty label adds no rdfs:label statement.
        if (instance.getInstanceLabel() != null && !instance.getInstanceLabel().isEmpty()) {
            subject.addProperty(RDFS.label, instance.getInstanceLabel());
        }
        for (Map.Entry<EIEntity, Set<String>> property : instance.getDatatypeProperties().entrySet()) {
            for (String value : property.getValue()) {
                // Each datatype value becomes a plain string literal, with one statement per
                // value.
                subject.addProperty(model.createProperty(property.getKey().getURI().toString()), value);
            }
        }
        for (Map.Entry<EIEntity, Set<EIEntity>> property : instance.getObjectProperties().entrySet()) {
            for (EIEntity value : property.getValue()) {
                subject.addProperty(model.createProperty(property.getKey().getURI().toString()),
                                    model.createResource(value.getURI().toString()));
                // A value that is an embedded instance also gets its own statements, added
                // recursively, so one update carries the whole embedded tree; a plain link adds
                // only the link statement.
                EIInstance embedded = instance.getEmbeddedInstance(value);
                if (embedded != null) {
                    addStatements(model, embedded);
                }
            }
        }
    }

    /** A copy of the instance and its embedded instances under new URIs. */
    private EIInstance copy(String sessionId, EIInstance original) throws RepositoryProviderException {
        // Each copied instance, top-level or embedded, costs one new-ID request; the label is
        // kept.
        EIInstance copy = EIInstance.create(original.getInstanceType(),
                EIEntity.create(getNewInstanceID(sessionId, 1).get(0), original.getInstanceLabel()));
        copy.setInstanceClass(original.getInstanceClass());
        copy.setEmbedded(original.isEmbeddedInstance());
        for (Map.Entry<EIEntity, Set<String>> property : original.getDatatypeProperties().entrySet()) {
            for (String value : property.getValue()) {
                copy.addDatattypeProperty(property.getKey(), value);
            }
        }
        for (Map.Entry<EIEntity, Set<EIEntity>> property : original.getObjectProperties().entrySet()) {
            for (EIEntity value : property.getValue()) {
                EIInstance embedded = original.getEmbeddedInstance(value);
                // Links to other resources keep pointing at the same URIs; only embedded instances
                // are duplicated, under new URIs.
                if (embedded == null) {
                    copy.addObjectProperty(property.getKey(), value);
                } else {
                    copy.addEmbeddedInstance(property.getKey(), copy(sessionId, embedded));
                }
            }
        }
        return copy;
    }

    /** A value of the instance's record in the admin graph (by the local name of its property), or null. */
    private String recordValue(String sessionId, EIURI instanceUri, String property) throws RepositoryProviderException {
        // Binds the query variables as IRIs. For the property editToken, the pattern becomes
        // ?record repo:resource <instance> ; repo:editToken ?v inside graph repo:AdminGraph.
        ParameterizedSparqlString sparql = new ParameterizedSparqlString(RECORD_QUERY);
        sparql.setIri("admin", EIREPO.NS + "AdminGraph");
        sparql.setIri("resource", EIREPO.NS + "resource");
        sparql.setIri("i", instanceUri.toString());
        sparql.setIri("p", EIREPO.NS + property);
        ResultSet rows = queryProvider.rows(sessionId, sparql.toString());
        // Only the first row is read, and no row gives null.
        return rows.hasNext() ? rows.next().getLiteral("v").getLexicalForm() : null;
    }
}
