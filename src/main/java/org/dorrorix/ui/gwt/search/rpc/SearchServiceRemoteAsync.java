/*
 * Client-side async mirror of SearchServiceRemote that GWT requires for RPC. Each method takes the
 * same arguments plus an AsyncCallback and returns void, and the result or exception reaches the
 * callback later.
 */
package org.dorrorix.ui.gwt.search.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchRequest;

public interface SearchServiceRemoteAsync {
    void getGlobalNamespace(AsyncCallback<String> callback);

    void search(String userToken, SearchRequest request, AsyncCallback<ClientSearchResultSet> callback);

    void getResourceCounts(String userToken, SearchRequest request, AsyncCallback<ClassCountResult> async);

    /**
     * TreeResourceClassPanel uses this overload to fetch all sibling counts in one call before
     * rebuilding its tree.
     */
    void getResourceCounts(String userToken, List<SearchRequest> requests,
                           AsyncCallback<List<ClassCountResult>> async);

    void getProviderTypeCounts(String userToken, SearchRequest request, AsyncCallback<ClassCountResult> async);

    void getTopLevelSearchCategories(AsyncCallback<List<EIClass>> callback);

    void getFailedHarvesterInstitutions(AsyncCallback<List<EIEntity>> async);

    void reloadProperties(AsyncCallback<Boolean> async);

    void getNodeStatusForInstance(EIURI instanceURI, AsyncCallback<String> async);
}
