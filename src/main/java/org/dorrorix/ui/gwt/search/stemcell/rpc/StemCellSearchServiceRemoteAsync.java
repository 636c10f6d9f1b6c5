/*
 * Gives the client-side, callback form of the stem cell search service for GWT RPC, with one
 * method for each method of the synchronous interface. Each result, or its failure, arrives later
 * through the callback instead of being returned.
 */
package org.dorrorix.ui.gwt.search.stemcell.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchResult;

/**
 * The asynchronous form of {@link StemCellSearchServiceRemote}.
 */
public interface StemCellSearchServiceRemoteAsync {

    void listGeneticAlterations(StemCellSearchRequest request, AsyncCallback<List<EIInstanceMinimal>> callback);

    void listCollections(StemCellSearchRequest request, AsyncCallback<List<EIInstanceMinimal>> callback);

    void search(StemCellSearchRequest request, AsyncCallback<StemCellSearchResult> callback);

    /**
     * With a Void callback only completion is reported; an ExternalServiceException thrown on the
     * server comes back through onFailure.
     */
    void sendEmail(String toName, String toAddr, String subject, String message, AsyncCallback<Void> callback);

    void getInstitutionNameFromUrl(String url, AsyncCallback<String> callback);

    /**
     * The boolean result arrives boxed, as GWT callbacks need an object type.
     */
    void isCentral(AsyncCallback<Boolean> callback);
}
