/*
 * Answers GWT RPC requests for ontology model suggestions. getModelSuggestions passes the query,
 * and an optional class restriction, to the model suggestion provider taken from the Spring
 * context, then wraps each match in a ModelSuggestion. Data suggestions are not served here and
 * always come back as null.
 */
package org.dorrorix.ui.gwt.suggest.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIURI;
import org.dorrorix.suggest.EntityExtractionProvider;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.dorrorix.ui.gwt.suggest.ModelSuggestion;
import org.dorrorix.ui.gwt.suggest.SearchSuggestion;
import org.dorrorix.ui.gwt.suggest.rpc.SuggestServiceRemote;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ModelSuggestGWTServlet extends RemoteServiceServlet implements SuggestServiceRemote {

    private static final long serialVersionUID = 1897057121321L;

    protected static final Log logger = LogFactory.getLog(ModelSuggestGWTServlet.class);
    protected static final boolean DEBUG = logger.isDebugEnabled();

    /**
     * Looked up by bean name in init; every model suggestion request goes through it.
     */
    private EntityExtractionProvider dorrorixModelSuggestionProvider;

    @Override
    public void init() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
        dorrorixModelSuggestionProvider = ctx.getBean("dorrorixModelSuggestionProvider", EntityExtractionProvider.class);
    }

    @Override
    public List<SearchSuggestion> getDataSuggestions(String query) {
        return null;
    }

    @Override
    public List<SearchSuggestion> getModelSuggestions(String query, EIURI classUri) {
        List<EntityMatch> suggestions = null;
        EntityMatchRequest entityRequest = null;

        // A null classUri means no class restriction; otherwise the class is logged and passed
        // into the request.
        if (classUri == null) {
            entityRequest = new EntityMatchRequest(query);
        }
        else {
            logger.info("Getting suggestions for class id: "+classUri.toString());
            entityRequest = new EntityMatchRequest(query, classUri);
        }

        // Caps the provider's answer at 10 matches.
        entityRequest.setMaxMatches(10);
        try {
            suggestions = dorrorixModelSuggestionProvider.match(entityRequest);
        }
        catch (IOException e) {
            // Provider I/O failures reach the RPC layer as an unchecked exception.
            throw new RuntimeException("Unable to retrieve model suggestions from provider!", e);
        }
        List<SearchSuggestion> searchSuggestions = null;

        // When the provider gives null or no matches, searchSuggestions stays null, so the caller
        // gets null rather than an empty list.
        if (suggestions != null && suggestions.size() > 0) {
            searchSuggestions = new ArrayList<SearchSuggestion>(suggestions.size());
            for (EntityMatch suggestion : suggestions) {
                searchSuggestions.add(new ModelSuggestion(suggestion));
            }
        }
        return searchSuggestions;
    }
}
