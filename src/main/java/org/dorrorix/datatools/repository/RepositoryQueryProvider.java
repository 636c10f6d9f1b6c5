package org.dorrorix.datatools.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.repository.ConfigurableQueryProvider;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.repository.RepositoryHttpConfig.RepositoryLocale;
import org.dorrorix.services.repository.RepositoryProviderException;

import com.hp.hpl.jena.query.ParameterizedSparqlString;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.sparql.resultset.XMLInput;

/**
 * Runs the session user's SPARQL queries at a repository; also makes the data tool's other calls
 * to the repository as the session user.
 */
public class RepositoryQueryProvider {

    static final String RESULTS_XML = "application/sparql-results+xml";

    private final RepositoryHttpConfig repoConfig;
    private final ConfigurableQueryProvider selects = new ConfigurableQueryProvider();

    public RepositoryQueryProvider(EIModelProvider eiModelProvider, RepositoryHttpConfig repoConfig) {
        this.repoConfig = repoConfig;
    }

    /** A select query binding ?r_subject, ?r_label and ?r_type: one instance a row. */
    public List<EIInstanceMinimal> selectQuery(String sessionId, String query) throws RepositoryProviderException {
        credentials(sessionId);
        try {
            return selects.selectQuery(sessionId, query, repoConfig);
        } catch (IllegalStateException e) {
            throw new RepositoryProviderException(e.getMessage(), e, ExternalServiceExceptionType.FAILED_ACTION);
        }
    }

    /** The answer to the query, as SPARQL results XML. */
    public String query(String sessionId, String sparql) throws RepositoryProviderException {
        return query(sessionId, sparql, null, null);
    }

    /**
     * The answer to the query over the view (every graph the user may read when null) in the
     * format (a media type; SPARQL results XML when null).
     */
    public String query(String sessionId, String sparql, String view, String format) throws RepositoryProviderException {
        return call(sessionId, repoConfig, RepositoryLocale.SPARQL_URL, format == null ? RESULTS_XML : format,
                    "query", sparql, "view", view);
    }

    public boolean askQuery(String sessionId, String sparql) throws RepositoryProviderException {
        return XMLInput.booleanFromXML(query(sessionId, sparql));
    }

    /** The asserted and inferred types of the instance. */
    public List<EIURI> retrieveTypes(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        ParameterizedSparqlString sparql = new ParameterizedSparqlString("SELECT DISTINCT ?t WHERE { GRAPH ?g { ?i a ?t } }");
        sparql.setIri("i", instanceUri.toString());
        List<EIURI> types = new ArrayList<EIURI>();
        for (ResultSet rows = rows(sessionId, sparql.toString()); rows.hasNext(); ) {
            types.add(EIURI.create(rows.next().getResource("t").getURI()));
        }
        return types;
    }

    /** The rows of a select query. */
    ResultSet rows(String sessionId, String sparql) throws RepositoryProviderException {
        return ResultSetFactory.fromXML(query(sessionId, sparql));
    }

    /**
     * Posts the form (names and values; a null value leaves its name out) to the repository's
     * service as the session's user and returns the answer.
     *
     * @throws RepositoryProviderException INVALID_SESSION without a user's session, UNAUTHORIZED if
     *                                     the repository refuses the user, FAILED_ACTION if it
     *                                     refuses the call or cannot be reached
     */
    static String call(String sessionId, RepositoryHttpConfig repoConfig, RepositoryLocale locale, String accept,
                       String... form) throws RepositoryProviderException {
        UsernamePasswordCredentials credentials = credentials(sessionId);
        HttpPost post = new HttpPost(repoConfig.getFullRepositoryUrl(locale));
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < form.length; i += 2) {
            if (form[i + 1] != null) {
                pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        post.setHeader("Accept", accept);
        try {
            post.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(credentials, post, null));
            try (CloseableHttpResponse response = ConnectionManager.getInstance().getHttpClient().execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status == HttpStatus.SC_UNAUTHORIZED) {
                    throw new RepositoryProviderException("Repository refused user " + credentials.getUserName(),
                                                          ExternalServiceExceptionType.UNAUTHORIZED);
                } else if (status != HttpStatus.SC_OK) {
                    throw new RepositoryProviderException("Repository answered " + response.getStatusLine() + " to "
                            + locale + " " + pairs.get(0), ExternalServiceExceptionType.FAILED_ACTION);
                }
                return body;
            }
        } catch (IOException | AuthenticationException e) {
            throw new RepositoryProviderException("Repository call failed: " + e.getMessage(), e,
                                                  ExternalServiceExceptionType.FAILED_ACTION);
        }
    }

    private static UsernamePasswordCredentials credentials(String sessionId) throws RepositoryProviderException {
        UsernamePasswordCredentials credentials = AuthenticationManager.getInstance().getCredentials(sessionId);
        if (credentials == null) {
            throw new RepositoryProviderException("No user's session " + sessionId, ExternalServiceExceptionType.INVALID_SESSION);
        }
        return credentials;
    }
}
