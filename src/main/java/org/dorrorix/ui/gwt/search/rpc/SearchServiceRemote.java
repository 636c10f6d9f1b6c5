/*
 * Declares the synchronous side of the GWT RPC search service, which GWT pairs with
 * SearchServiceRemoteAsync by name. It covers searching, resource count lookups for one request or
 * a batch, provider type counts, top-level categories, failed harvester institutions, property
 * reloads and instance node status. Most calls that hit the back end declare
 * ExternalServiceException, and the request-based calls also declare DataHarvesterConfigException.
 */
package org.dorrorix.ui.gwt.search.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.rpc.DataHarvesterConfigException;

/**
 * GWT resolves "search" against the module base URL to find the servlet.
 */
@RemoteServiceRelativePath("search")
public interface SearchServiceRemote extends RemoteService {

    public String getGlobalNamespace() throws ExternalServiceException;

    public ClientSearchResultSet search(String userToken, SearchRequest request)
            throws ExternalServiceException, DataHarvesterConfigException;

    public ClassCountResult getResourceCounts(String userToken, SearchRequest request)
            throws ExternalServiceException, DataHarvesterConfigException;

    /**
     * Batched overload that answers several count requests in one round trip.
     */
    public List<ClassCountResult> getResourceCounts(String userToken, List<SearchRequest> requests)
            throws ExternalServiceException, DataHarvesterConfigException;

    public ClassCountResult getProviderTypeCounts(String userToken, SearchRequest request)
            throws ExternalServiceException, DataHarvesterConfigException;

    public List<EIClass> getTopLevelSearchCategories() throws ExternalServiceException;

    public List<EIEntity> getFailedHarvesterInstitutions();

    public Boolean reloadProperties();

    public String getNodeStatusForInstance(EIURI instanceURI);
}
