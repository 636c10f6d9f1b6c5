/*
 * Answers the data tool's list requests by building one SPARQL select per call and running it at
 * the repository through RepositoryQueryProvider as the session's user. Each public method maps
 * its arguments onto the private list method. That method appends a graph pattern for every filter
 * it is given, binds the IRIs, and then relabels each row's type from the model. The query
 * provider is built once in the constructor and shared by all calls.
 */
package org.dorrorix.datatools.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorrorix.datatools.provider.ListResourcesProvider;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.harvest.SingleNodeStreamHarvester;
import org.dorrorix.services.repository.ConfigurableQueryProvider;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryProviderException;

import com.hp.hpl.jena.query.ParameterizedSparqlString;

/**
 * Lists resources of the node's repository, their types labelled from the model, with a SPARQL
 * query over its resources and their records in its admin graph (state, creator, claimant).
 */
public class RepositoryListResourcesProvider implements ListResourcesProvider {

    /**
     * Only these variables may order the rows; any other orderBy, null included, falls back to the
     * label.
     */
    private static final List<String> ORDER_VARIABLES = Arrays.asList(ConfigurableQueryProvider.SUBJECT_VAR,
            ConfigurableQueryProvider.LABEL_VAR, ConfigurableQueryProvider.TYPE_VAR);

    private final EIModelProvider modelProvider;
    private final RepositoryQueryProvider queryProvider;

    public RepositoryListResourcesProvider(EIModelProvider eiModelProvider, RepositoryHttpConfig repoConfig) {
        this.modelProvider = eiModelProvider;
        this.queryProvider = new RepositoryQueryProvider(eiModelProvider, repoConfig);
    }

    @Override
    public List<EIInstanceMinimal> listResourcesForObjectPropertyValue(String sessionId, EIURI classUri, EIURI provider,
            EIURI state, boolean onlyProvider) throws RepositoryProviderException {
        // The provider filter applies only when onlyProvider is set; there is no claimant, creator
        // or reference filter, and the order is ascending by label because orderBy is null.
        return list(sessionId, classUri, onlyProvider ? provider : null, state, null, null, null, null, true);
    }

    /** The repository keeps no stubs: with stubsOnly the list is empty. */
    @Override
    public List<EIInstanceMinimal> listResources(String sessionId, AuthSearchRequest queryRequest, String orderByVariable,
            boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly)
            throws RepositoryProviderException {
        // A null resource URI adds no reference filter, so this lists by the request's type and
        // provider alone.
        return listReferencingResources(sessionId, null, queryRequest, orderByVariable, isAscending, strictOwnerFilter,
                                        creatorFilter, stubsOnly);
    }

    @Override
    public List<EIInstanceMinimal> listReferencingResources(String sessionId, EIURI resourceUri, AuthSearchRequest queryRequest,
            String orderByVariable, boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter,
            boolean stubsOnly) throws RepositoryProviderException {
        // Checked before the user lookup, so a stubs request neither looks up the user nor queries
        // the repository.
        if (stubsOnly) {
            return new ArrayList<EIInstanceMinimal>();
        }
        // One user id serves both filters: strictOwnerFilter matches the claimant (lockedBy) of
        // the resource's admin record, and creatorFilter matches its creator; the workflow state
        // is never filtered on this path.
        String user = AuthenticationManager.getInstance().getUserId(sessionId);
        return list(sessionId, queryRequest.getBindingType(), queryRequest.getProviderURI(), null,
                    strictOwnerFilter ? user : null, creatorFilter ? user : null, resourceUri, orderByVariable, isAscending);
    }

    @Override
    public List<EIInstanceMinimal> listLinkedResourcesInState(String sessionId, EIURI resourceUri, EIURI state)
            throws RepositoryProviderException {
        // Any type, provider, claimant and creator: only resources that link to resourceUri and
        // are in the given state, ascending by label.
        return list(sessionId, null, null, state, null, null, resourceUri, null, true);
    }

    /**
     * The resources matching each filter that is not null (of the type: asserted of it or of one of
     * its subclasses in the model), by label unless ordered otherwise.
     */
    private List<EIInstanceMinimal> list(String sessionId, EIURI type, EIURI provider, EIURI state, String claimant,
            String creator, EIURI referenced, String orderBy, boolean ascending) throws RepositoryProviderException {
        // Every row needs a type and an rdfs:label from a graph other than the inferred one, and a
        // record in the admin graph pointing at the resource; a resource without such a record is
        // never listed.
        StringBuilder where = new StringBuilder("GRAPH ?g { ?r_subject a ?r_type ; ?label ?r_label } FILTER (?g != ?inferred) "
                + "GRAPH ?admin { ?record ?resource ?r_subject } ");
        List<EIURI> types = new ArrayList<EIURI>();
        // The filter type is matched through ?t in its own graph ?tg, apart from ?r_type, so a
        // row's type is any type stated in ?g; e.g. a resource typed A and B, filtered by A, gives
        // one row for each type.
        if (type != null) {
            // The class first, then its subclasses depth first; a class reached twice appears
            // twice, and DISTINCT absorbs the repeated rows.
            addWithSubClasses(type, types);
            where.append("GRAPH ?tg { ?r_subject a ?t } VALUES ?t {");
            // One placeholder per class (?type0x, ?type1x, ...), bound after the query is built;
            // the trailing x keeps ?type1x from being the start of ?type10x.
            for (int i = 0; i < types.size(); i++) {
                where.append(" ?type").append(i).append('x');
            }
            where.append(" } ");
        }
        if (provider != null) {
            where.append("GRAPH ?pg { ?r_subject ?location ?provider } ");
        }
        // All admin patterns share ?record, so state, claimant and creator must sit on the same
        // record that points at the resource.
        if (state != null) {
            where.append("GRAPH ?admin { ?record ?hasState ?state } ");
        }
        if (claimant != null) {
            where.append("GRAPH ?admin { ?record ?lockedBy ?claimant } ");
        }
        if (creator != null) {
            where.append("GRAPH ?admin { ?record ?hasCreator ?creator } ");
        }
        // As in the base pattern, the link must be stated outside the inferred graph.
        if (referenced != null) {
            where.append("GRAPH ?rg { ?r_subject ?link ?referenced } FILTER (?rg != ?inferred) ");
        }
        String order = ORDER_VARIABLES.contains(orderBy) ? orderBy : ConfigurableQueryProvider.LABEL_VAR;
        // DISTINCT removes rows repeated through extra graphs or duplicate type values; the
        // direction applies to the one order variable only.
        ParameterizedSparqlString sparql = new ParameterizedSparqlString("SELECT DISTINCT ?r_subject ?r_label ?r_type WHERE { "
                + where + "} ORDER BY " + (ascending ? "ASC" : "DESC") + "(?" + order + ")");
        sparql.setIri("label", "http://www.w3.org/2000/01/rdf-schema#label");
        sparql.setIri("inferred", EIREPO.inferredGraph.getURI());
        sparql.setIri("admin", EIREPO.NS + "AdminGraph");
        sparql.setIri("resource", EIREPO.NS + "resource");
        sparql.setIri("hasState", EIREPO.NS + "hasWorkflowState");
        sparql.setIri("lockedBy", EIREPO.NS + "lockedBy");
        sparql.setIri("hasCreator", EIREPO.NS + "hasCreator");
        sparql.setIri("location", SingleNodeStreamHarvester.RESOURCE_PROVIDER);
        for (int i = 0; i < types.size(); i++) {
            sparql.setIri("type" + i + "x", types.get(i).toString());
        }
        // Binds only the filters that were given, the same ones whose clauses were appended above,
        // so each placeholder in the text gets a value; the claimant and creator user ids are
        // bound as IRIs too.
        for (Object[] value : new Object[][] {{"provider", provider}, {"state", state},
                {"claimant", claimant}, {"creator", creator}, {"referenced", referenced}}) {
            if (value[1] != null) {
                sparql.setIri((String) value[0], value[1].toString());
            }
        }
        List<EIInstanceMinimal> resources = queryProvider.selectQuery(sessionId, sparql.toString());
        for (EIInstanceMinimal resource : resources) {
            EIClass eiClass = modelProvider.getEIClass(resource.getInstanceType().getURI());
            // A type the model does not know keeps whatever label the row already had.
            if (eiClass != null) {
                resource.getInstanceType().setLabel(eiClass.getEntity().getLabel());
            }
        }
        return resources;
    }

    /**
     * Appends classUri and then, recursively, each subclass the model reports, so the list always
     * starts with classUri.
     */
    private void addWithSubClasses(EIURI classUri, List<EIURI> classes) {
        classes.add(classUri);
        for (EIClass subClass : modelProvider.getSubClasses(classUri)) {
            addWithSubClasses(subClass.getEntity().getURI(), classes);
        }
    }
}
