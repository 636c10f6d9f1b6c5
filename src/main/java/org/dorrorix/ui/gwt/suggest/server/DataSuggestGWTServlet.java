/*
 * Answers GWT RPC requests for data-instance suggestions. init takes a suggestion provider, an
 * async harvester holder and the model provider from the Spring web context, then builds a map
 * from class URI to an "in " plus plural display label. getDataSuggestions fetches the harvester
 * lazily and asks the provider only once the harvester reports initial data. It wraps each match
 * in a DataSuggestion after setting its plural label. Model suggestions are not served here and
 * come back as null.
 */
package org.dorrorix.ui.gwt.suggest.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIOntPlurals;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.DataHarvester;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.dorrorix.suggest.SuggestionProvider;
import org.dorrorix.ui.gwt.suggest.DataSuggestion;
import org.dorrorix.ui.gwt.suggest.SearchSuggestion;
import org.dorrorix.ui.gwt.suggest.rpc.SuggestServiceRemote;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DataSuggestGWTServlet extends RemoteServiceServlet implements SuggestServiceRemote {

    private static final long serialVersionUID = 1L;

    /**
     * Class URI string to "in " plus the class's plural; filled once by initClassMap during init
     * and only read afterwards.
     */
    private final Map<String, String> mapURIToPlural = new HashMap<String, String>();

    /**
     * Class URIs kept out of the label map, so a match bound to one of these types gets no plural
     * label and logs an error instead.
     */
    private static final List<String> excludeFromSearchResults = new ArrayList<String>() {
        private static final long serialVersionUID = -8049530486997730648L;

        {
            add(EIOntConstants.PERSON_URI.toString());
            add(EIOntConstants.DOCUMENT_URI.toString());
            add(EIOntConstants.ORGANIZATION_URI.toString());
        }
    };


    protected static final Log logger = LogFactory.getLog(DataSuggestGWTServlet.class);
    protected static final boolean DEBUG = logger.isDebugEnabled();

    private SuggestionProvider provider;
    private EIModelProvider eiModelProvider;
    /**
     * Null until a suggestion request fetches it from asyncDataHarvester; volatile so a value set
     * by one request thread is seen by the others.
     */
    private volatile DataHarvester dataHarvester;
    private AsyncPollingDataHarvester asyncDataHarvester;

    /**
     * Looks the collaborators up in the root web application context; initClassMap reads
     * eiModelProvider, so it must run after that lookup.
     */
    @Override
    public void init() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
        provider = (SuggestionProvider)ctx.getBean("dataSuggestProvider");
        asyncDataHarvester = ctx.getBean(AsyncPollingDataHarvester.class);
        eiModelProvider = ctx.getBean(EIModelProvider.class);
        initClassMap();
    }

    /**
     * Maps each class in the instance-create group, minus the excluded ones, to "in " plus its
     * label's plural, then adds the core laboratory class the same way.
     */
    private void initClassMap() {
        List<EIClass> topClasses = eiModelProvider.getClassesInGroup(EIOntConstants.CG_INSTANCE_CREATE);
        for (EIClass eiClass: topClasses) {
            if (excludeFromSearchResults.contains(eiClass.getEntity().getURI().toString())) {
                continue;
            }
            mapURIToPlural.put(eiClass.getEntity().getURI().toString(), "in " + EIOntPlurals.plurals.get(eiClass.getEntity().getLabel()));
        }
        mapURIToPlural.put(EIOntConstants.CORE_LABORATORY_URI.toString(), "in " + EIOntPlurals.plurals.get(EIOntConstants.CORE_LABORATORY_ENTITY.getLabel()));
    }


    /**
     * A failed harvester start surfaces as an ExternalServiceException, which must be unchecked
     * since this method declares no exceptions.
     */
    private void initDataHarvester() {
        try {
            dataHarvester = asyncDataHarvester.getDataHarvester();
        }
        catch (ExecutionException e) {
            throw new ExternalServiceException("Failed to startup harvester/indexer", e, ExternalServiceExceptionType.FAILED_ACTION);
        }
    }

    @Override
    public List<SearchSuggestion> getDataSuggestions(String query) {
        // The harvester is fetched on the first call and again on any later call while it is still
        // null.
        if (dataHarvester == null) {
            initDataHarvester();
        }
        List<EntityMatch> suggestions = null;
        EntityMatchRequest entityRequest = new EntityMatchRequest(query);
        // Caps the provider's answer at 50 matches.
        entityRequest.setMaxMatches(50);

        // Until the harvester has its initial data the provider is not asked, so suggestions stays
        // null and the caller gets an empty list, never null.
        if (dataHarvester != null && dataHarvester.hasInitialData()) {
            try {
                suggestions = provider.suggest(entityRequest);
            }
            catch (IOException e) {
                // Provider I/O failures reach the RPC layer as an unchecked exception.
                throw new RuntimeException("Unable to retrieve suggestions from provider!", e);
            }
        }
        List<SearchSuggestion> searchSuggestions = null;

        if (suggestions != null && suggestions.size() > 0) {
            searchSuggestions = new ArrayList<SearchSuggestion>(suggestions.size());
            for (EntityMatch suggestion : suggestions) {
                // Check if suggestion bindings type has a mapping to a plural and use it, otherwise ignore
                String matchType = suggestion.getBindingTypeURIStr();
                if (matchType == null) {
                    suggestion.setBindingTypeURIStr(null);
                }
                else {
                    String rootTypeLabel = mapURIToPlural.get(matchType);
                    // An unknown binding type is only logged; setRootTypeLabel is called just for
                    // a label found in the map.
                    if (rootTypeLabel == null) {
                        rootTypeLabel = "in "+matchType;
                        logger.error("No plural display label found for binding uri: " + matchType);
                    } else {
                        suggestion.setRootTypeLabel(rootTypeLabel);
                    }
                }

                // Each match becomes one DataSuggestion, so the result has the same size and order
                // as the provider's list.
                searchSuggestions.add(new DataSuggestion(suggestion));
            }
        } else {
            // Empty list
            searchSuggestions = new ArrayList<SearchSuggestion>(0);
        }

        return searchSuggestions;
    }

    /**
     * This servlet serves no model suggestions: it returns null for any query and class.
     */
    @Override
    public List<SearchSuggestion> getModelSuggestions(String query,
            EIURI classUri) {
        return null;
    }

}
