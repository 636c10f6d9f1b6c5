/*
 * Server side of the search RPC. Each query or count first passes check, which wants a valid
 * session and a harvester, and then goes to the root search provider. An IOException from the
 * provider is logged and rethrown as a failed-action service exception. init must run before any
 * call, because it fills the three fields from the Spring web context. search also adds the entity
 * of the bound type, looked up in the ontology, and the category, failed-institution and reload
 * methods run without the session check.
 */
package org.dorrorix.ui.gwt.search.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.PollingDataHarvester;
import org.dorrorix.ui.gwt.rpc.DataHarvesterConfigException;
import org.dorrorix.ui.gwt.search.rpc.ClientSearchResultSet;
import org.dorrorix.ui.gwt.search.rpc.SearchServiceRemote;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * The search service of both modes: searches and counts through the Spring context's root search
 * provider for a valid session, once the harvester is configured. Subclasses say where the global
 * namespace and an instance's node status come from.
 */
public abstract class SearchServlet extends RemoteServiceServlet implements SearchServiceRemote {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(SearchServlet.class);

    /**
     * The provider bean named rootSearchProvider; every search and count goes through it.
     */
    private SearchProvider rootSearchProvider;
    /**
     * getDataHarvester on it may return null, which check takes to mean no harvester is
     * configured, or throw ExecutionException.
     */
    private AsyncPollingDataHarvester harvester;
    /**
     * Ontology used to label the bound type and to find the top-level categories.
     */
    private EIOntModel model;

    /** Fetches the root search provider, the harvester and the ontology from the Spring context. */
    @Override
    public void init() {
        // Expects the Spring context to be published in the servlet context already; the beans are
        // fetched once here and kept.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        rootSearchProvider = ctx.getBean("rootSearchProvider", SearchProvider.class);
        harvester = ctx.getBean(AsyncPollingDataHarvester.class);
        model = ctx.getBean(EIOntModel.class);
    }

    public ClientSearchResultSet search(String userToken, SearchRequest request)
            throws ExternalServiceException, DataHarvesterConfigException {
        // The check comes before the query, so an invalid session or a missing harvester never
        // reaches the provider.
        check(userToken);
        try {
            SearchResultSet results = rootSearchProvider.query(request);
            EIURI bound = request.getBindingType();
            EIClass boundClass = bound == null ? null : model.getClass(bound);
            // There are three cases: no binding gives null; a type the ontology knows gives its
            // class entity with that label; an unknown type gives an entity labeled with the URI's
            // id, so the page still has a label to show.
            EIEntity bindingEntity = bound == null ? null
                    : boundClass != null ? boundClass.getEntity() : EIEntity.create(bound, bound.getId());
            return new ClientSearchResultSet(results, bindingEntity);
        } catch (IOException e) {
            // failed logs and builds the exception, and throwing it here ends this path without a
            // return value.
            throw failed(e);
        }
    }

    public ClassCountResult getResourceCounts(String userToken, SearchRequest request)
            throws ExternalServiceException, DataHarvesterConfigException {
        check(userToken);
        try {
            return rootSearchProvider.getResourceCount(request);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public List<ClassCountResult> getResourceCounts(String userToken, List<SearchRequest> requests)
            throws ExternalServiceException, DataHarvesterConfigException {
        // Each request goes through the single-request method, so each is checked on its own; the
        // first failure ends the call with no partial list, and an empty list comes back empty
        // without any session check.
        List<ClassCountResult> counts = new ArrayList<ClassCountResult>(requests.size());
        for (SearchRequest request : requests) {
            counts.add(getResourceCounts(userToken, request));
        }
        return counts;
    }

    public ClassCountResult getProviderTypeCounts(String userToken, SearchRequest request)
            throws ExternalServiceException, DataHarvesterConfigException {
        check(userToken);
        try {
            return rootSearchProvider.getProviderTypeCount(request);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /** The classes of {@link SearchCategories} that the ontology holds, in that order. */
    public List<EIClass> getTopLevelSearchCategories() throws ExternalServiceException {
        List<EIClass> categories = new ArrayList<EIClass>();
        // Keeps the order of SearchCategories and skips any URI the ontology has no class for.
        for (String uri : SearchCategories.searchCategories()) {
            EIClass category = model.getClass(EIURI.create(uri));
            if (category != null) {
                categories.add(category);
            }
        }
        return categories;
    }

    /** The institutions whose last harvest failed; none while the harvester is not built. */
    public List<EIEntity> getFailedHarvesterInstitutions() {
        try {
            PollingDataHarvester dataHarvester = harvester.getDataHarvester();
            return dataHarvester == null ? new ArrayList<EIEntity>() : dataHarvester.getFailedSources();
        } catch (ExecutionException e) {
            // A failed harvester build is treated like no harvester: an empty list, not an error.
            return new ArrayList<EIEntity>();
        }
    }

    /** Drops the loaded configuration, so it is read again from its file. */
    public Boolean reloadProperties() {
        // Cached configurations are cleared, so the next lookup reads them again; the result is
        // always true.
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
        return Boolean.TRUE;
    }

    /**
     * Refuses an invalid session, and a search before the harvester is configured.
     */
    private void check(String userToken) throws ExternalServiceException, DataHarvesterConfigException {
        // A bad token is refused with INVALID_SESSION before the harvester is looked at.
        if (!AuthenticationManager.getInstance().isValid(userToken, true)) {
            throw new ExternalServiceException("Invalid session", null, ExternalServiceExceptionType.INVALID_SESSION);
        }
        try {
            if (harvester.getDataHarvester() == null) {
                throw new DataHarvesterConfigException("No harvester is configured");
            }
        } catch (ExecutionException e) {
            // A failed harvester build reaches the page as the same config exception as a missing
            // harvester, carrying the cause.
            throw new DataHarvesterConfigException(e);
        }
    }

    /**
     * Logs at the service boundary and turns the IOException into a FAILED_ACTION exception for
     * the client.
     */
    private static ExternalServiceException failed(IOException e) {
        logger.error("Search failed", e);
        return new ExternalServiceException(e, ExternalServiceExceptionType.FAILED_ACTION);
    }
}
