/*
 * Passes searches, counts and property reloads to one generated asynchronous search service stub,
 * shared through a single instance created when the class loads. Each answer reaches only the
 * callback the caller passes in.
 */
package org.dorrorix.ui.gwt.search;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.rpc.ClientSearchResultSet;
import org.dorrorix.ui.gwt.search.rpc.SearchServiceRemote;
import org.dorrorix.ui.gwt.search.rpc.SearchServiceRemoteAsync;

/**
 * The search service as the search pages call it, each search and count with the user's session id.
 */
public final class ClientSearchProxy {

    private static final ClientSearchProxy INSTANCE = new ClientSearchProxy();

    /**
     * GWT.create makes the client stub once, with the singleton, and every method reuses it.
     */
    private final SearchServiceRemoteAsync searchService = GWT.create(SearchServiceRemote.class);

    private ClientSearchProxy() {
    }

    public static ClientSearchProxy getInstance() {
        return INSTANCE;
    }

    public void search(String sessionId, SearchRequest request, AsyncCallback<ClientSearchResultSet> callback) {
        searchService.search(sessionId, request, callback);
    }

    public void getResourceCounts(String sessionId, SearchRequest request, AsyncCallback<ClassCountResult> callback) {
        searchService.getResourceCounts(sessionId, request, callback);
    }

    /**
     * The list form asks for the counts of several requests in one round trip and gets one list of
     * results back.
     */
    public void getResourceCounts(String sessionId, List<SearchRequest> requests,
                                  AsyncCallback<List<ClassCountResult>> callback) {
        searchService.getResourceCounts(sessionId, requests, callback);
    }

    /**
     * Unlike the other calls, this one sends no session id.
     */
    public void reloadProperties(AsyncCallback<Boolean> callback) {
        searchService.reloadProperties(callback);
    }
}
