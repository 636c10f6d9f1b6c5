package org.dorrorix.services.repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicNameValuePair;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.connection.ConnectionManager;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Runs SPARQL select and construct queries against the repository given with each call, and turns
 * the answers into instances. Without a session the repository's public endpoint is asked for its
 * published view; with one, its SPARQL endpoint is asked as the session's user.
 */
public class ConfigurableQueryProvider {

    /** The variables a select query binds: an instance's URI, label and type. */
    public static final String SUBJECT_VAR = "r_subject";
    public static final String LABEL_VAR = "r_label";
    public static final String TYPE_VAR = "r_type";

    private static final String SELECT_ACCEPT = "application/sparql-results+xml";
    private static final String CONSTRUCT_ACCEPT = "application/n-triples";

    /**
     * Runs a select query binding ?r_subject, ?r_label and ?r_type.
     *
     * @return one instance per answer row, in the answer's order
     * @throws IllegalStateException if the repository fails
     */
    public List<EIInstanceMinimal> selectQuery(String sessionId, String sparql, RepositoryHttpConfig repoConfig) {
        List<EIInstanceMinimal> result = new ArrayList<EIInstanceMinimal>();
        try (CloseableHttpResponse response = post(sessionId, sparql, repoConfig, SELECT_ACCEPT);
             InputStream in = response.getEntity().getContent()) {
            ResultSet rows = ResultSetFactory.fromXML(in);
            while (rows.hasNext()) {
                QuerySolution row = rows.next();
                RDFNode label = row.get(LABEL_VAR);
                RDFNode type = row.get(TYPE_VAR);
                result.add(EIInstanceMinimal.create(
                        EIEntity.create(type == null ? null : type.asResource().getURI(), ""),
                        EIEntity.create(row.getResource(SUBJECT_VAR).getURI(),
                                        label == null ? "" : label.asLiteral().getLexicalForm())));
            }
        } catch (IOException e) {
            throw new IllegalStateException("SPARQL select failed at " + repoConfig.getBaseURL(), e);
        }
        return result;
    }

    /**
     * Runs a construct query and makes one instance of each subject for each of its types, with
     * its label, its literal values as datatype properties and its other values (labelled from the
     * answer) as object properties.
     *
     * @return the instances by type URI
     * @throws IllegalStateException if the repository fails
     */
    public Map<EIURI, List<EIInstance>> constructQuery(String sessionId, String sparql, RepositoryHttpConfig repoConfig) {
        Model model = ModelFactory.createDefaultModel();
        try (CloseableHttpResponse response = post(sessionId, sparql, repoConfig, CONSTRUCT_ACCEPT);
             InputStream in = response.getEntity().getContent()) {
            model.read(in, null, "N-TRIPLE");
        } catch (IOException e) {
            throw new IllegalStateException("SPARQL construct failed at " + repoConfig.getBaseURL(), e);
        }
        Map<EIURI, List<EIInstance>> result = new HashMap<EIURI, List<EIInstance>>();
        StmtIterator types = model.listStatements(null, RDF.type, (RDFNode) null);
        while (types.hasNext()) {
            Statement typeStatement = types.next();
            if (!typeStatement.getObject().isURIResource()) {
                continue;
            }
            EIURI type = EIURI.create(typeStatement.getResource().getURI());
            EIInstance instance = EIInstance.create(EIEntity.create(type, ""), entity(typeStatement.getSubject()));
            for (StmtIterator values = typeStatement.getSubject().listProperties(); values.hasNext(); ) {
                Statement value = values.next();
                if (value.getPredicate().equals(RDF.type) || value.getPredicate().equals(RDFS.label)) {
                    continue;
                }
                EIEntity property = EIEntity.create(value.getPredicate().getURI(), "");
                if (value.getObject().isLiteral()) {
                    instance.addDatattypeProperty(property, value.getLiteral().getLexicalForm());
                } else if (value.getObject().isURIResource()) {
                    instance.addObjectProperty(property, entity(value.getResource()));
                }
            }
            List<EIInstance> ofType = result.get(type);
            if (ofType == null) {
                ofType = new ArrayList<EIInstance>();
                result.put(type, ofType);
            }
            ofType.add(instance);
        }
        return result;
    }

    private static EIEntity entity(Resource resource) {
        Statement label = resource.getProperty(RDFS.label);
        return EIEntity.create(resource.getURI(), label == null ? "" : label.getString());
    }

    /**
     * Posts the query; the caller closes the answer.
     *
     * @throws IOException if the repository cannot be reached or does not answer 200
     */
    private static CloseableHttpResponse post(String sessionId, String sparql, RepositoryHttpConfig repoConfig,
                                              String accept) throws IOException {
        UsernamePasswordCredentials credentials =
                sessionId == null ? null : AuthenticationManager.getInstance().getCredentials(sessionId);
        HttpPost post;
        if (credentials == null) {
            post = new HttpPost(repoConfig.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.PUBLIC_SPARQLER));
            post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("query", sparql),
                    new BasicNameValuePair("view", "published")), StandardCharsets.UTF_8));
        } else {
            post = new HttpPost(repoConfig.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.SPARQL_URL));
            post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("query", sparql)),
                                                    StandardCharsets.UTF_8));
            try {
                post.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(credentials, post, null));
            } catch (AuthenticationException e) {
                throw new IOException(e);
            }
        }
        post.setHeader("Accept", accept);
        CloseableHttpResponse response = ConnectionManager.getInstance().getHttpClient().execute(post);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            String status = response.getStatusLine().toString();
            response.close();
            throw new IOException("Repository answered " + status);
        }
        return response;
    }
}
